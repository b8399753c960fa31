// Stand-in for the IntelliJ Platform's FileUtil: path and file helpers on java.io.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {
  public static final int MEGABYTE = 1024 * 1024;

  private FileUtil() {
  }

  public static @NotNull String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public static boolean exists(@Nullable String path) {
    return path != null && new File(path).exists();
  }

  public static @Nullable File getParentFile(@NotNull File file) {
    return file.getParentFile();
  }

  public static boolean filesEqual(@Nullable File file1, @Nullable File file2) {
    if (file1 == null || file2 == null) return file1 == file2;
    String path1 = file1.getAbsoluteFile().toPath().normalize().toString();
    String path2 = file2.getAbsoluteFile().toPath().normalize().toString();
    return SystemInfo.isFileSystemCaseSensitive ? path1.equals(path2) : path1.equalsIgnoreCase(path2);
  }

  /** A file name not yet taken in the temp directory. */
  public static @NotNull File generateRandomTemporaryPath(@NotNull String prefix, @NotNull String suffix) {
    return new File(System.getProperty("java.io.tmpdir"), prefix + java.util.UUID.randomUUID() + suffix);
  }

  public static int fileHashCode(@Nullable File file) {
    if (file == null) return 0;
    String path = file.getAbsoluteFile().toPath().normalize().toString();
    return SystemInfo.isFileSystemCaseSensitive ? path.hashCode() : path.toLowerCase().hashCode();
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    // A name whose only dot comes first, as ".gitignore", comes back whole here; the platform cuts
    // at the last dot even at index 0.
    return dot > 0 ? name.substring(0, dot) : name;
  }

  public static void writeToFile(@NotNull File file, @NotNull String text) throws IOException {
    writeToFile(file, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  public static void writeToFile(@NotNull File file, byte @NotNull [] content) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    Files.write(file.toPath(), content);
  }
}
