// Stand-in for the IntelliJ Platform's virtual file: a VirtualFile wraps a java.nio path on the local disk;
// LocalFileSystem keeps one instance per path, as the IDE's VFS does.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VirtualFile extends UserDataHolderBase {
  private final @NotNull Path myPath;

  VirtualFile(@NotNull Path path) {
    myPath = path;
  }

  public @NotNull String getPath() {
    return myPath.toString().replace(File.separatorChar, '/');
  }

  public @NotNull String getName() {
    Path name = myPath.getFileName();
    return name != null ? name.toString() : getPath();
  }

  public @Nullable String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
  }

  public @NotNull String getUrl() {
    return LocalFileSystem.PROTOCOL_PREFIX + getPath();
  }

  public @Nullable VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent != null ? LocalFileSystem.getInstance().findFileByNioFile(parent) : null;
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  /**
   * Checks the disk on each call, so a deleted file turns invalid at once; the platform's VFS
   * notices only after a refresh.
   */
  public boolean isValid() {
    return Files.exists(myPath);
  }

  public @NotNull Path toNioPath() {
    return myPath;
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
