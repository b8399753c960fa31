package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Helpers of the C/C++ support.
 */
public final class CidrLangUtil {
  private CidrLangUtil() {
  }

  /**
   * The file a compiler message names by a path: the file at that path, or, for a relative path, the one under the
   * project's directory, if it passes the filter. The position the message points at does not change the choice.
   */
  public static @Nullable VirtualFile findBestFile(@NotNull Project project, @NonNls @NotNull String path, int line, int column,
                                                   @NotNull Predicate<VirtualFile> filter) {
    // Path.of throws InvalidPathException for a path the file system cannot parse.
    Path candidate = Path.of(path);
    if (!candidate.isAbsolute()) {
      String basePath = project.getBasePath();
      // A relative path cannot be placed without a project directory.
      if (basePath == null) return null;
      candidate = Path.of(basePath).resolve(candidate);
    }
    // Null when nothing is found at the path.
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(candidate);
    // The filter sees only existing files that are not directories.
    return file != null && !file.isDirectory() && filter.test(file) ? file : null;
  }
}
