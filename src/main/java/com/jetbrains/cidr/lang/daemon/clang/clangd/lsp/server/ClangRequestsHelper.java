package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The helper files that compile commands for clangd point at, written under the IDE's system directory on first use:
 * the folder searched before Qt's headers (its {@code QtCore} folder holds a {@code qobjectdefs.h} that defers to Qt's own)
 * and the header included for GCC's ARM SVE intrinsics, which turns clang's SVE feature macro on. clangd also gets their
 * text, and the injected macros file of each source file (the compiler's macros, which the command includes with
 * {@code -imacros}), as files it only reads.
 */
public final class ClangRequestsHelper {
  private static final Logger LOG = Logger.getInstance(ClangRequestsHelper.class);

  private static final @NonNls String QOBJECTDEFS = """
    #pragma once
    #include_next <qobjectdefs.h>
    """;

  /**
   * The #ifndef leaves the macro alone when the compiler already defines it, so a value the target
   * sets is kept.
   */
  private static final @NonNls String ARM_SVE_WORKAROUND = """
    #pragma once
    #ifndef __ARM_FEATURE_SVE
    #define __ARM_FEATURE_SVE 1
    #endif
    """;

  private ClangRequestsHelper() {
  }

  public static @NotNull String getMacrosParentPath() {
    Path dir = helpersDir().resolve("macros");
    // This runs on every call, so the file is written again if the system directory has been
    // cleared.
    write(dir.resolve("QtCore").resolve("qobjectdefs.h"), QOBJECTDEFS);
    return dir.toString();
  }

  public static @NotNull String getArmSveWorkaroundPath() {
    Path file = helpersDir().resolve("arm_sve_workaround.h");
    write(file, ARM_SVE_WORKAROUND);
    return file.toString();
  }

  public static @NotNull String getArmSveWorkaroundUrl() {
    return LocalFileSystem.PROTOCOL_PREFIX + getArmSveWorkaroundPath();
  }

  public static @NotNull String getArmSveWorkaroundContent() {
    return ARM_SVE_WORKAROUND;
  }

  public static @NotNull String getQobjectDefsPath() {
    return Path.of(getMacrosParentPath(), ClangUtils.QT_CORE, "qobjectdefs.h").toString();
  }

  public static @NotNull String getQobjectDefsUrl() {
    return LocalFileSystem.PROTOCOL_PREFIX + getQobjectDefsPath();
  }

  public static @NotNull String getQobjectDefsContent() {
    return QOBJECTDEFS;
  }

  public static boolean containsArmSveWorkaround(@NotNull List<String> commandLine) {
    // Only the joined form matches: one element that is -include directly followed by the path. A
    // separate "-include" element followed by the path is not found.
    return commandLine.contains("-include" + getArmSveWorkaroundPath());
  }

  public static boolean containsQtCore(@NotNull List<String> commandLine) {
    // As above, only a single "-I<path>" element matches, not "-I" and the path as two elements.
    return commandLine.contains("-I" + getMacrosParentPath());
  }

  /** The injected macros file of a source file of the session. */
  public static @NotNull File getMacrosFilePath(@NotNull ClangDaemonContext context, @NotNull String url) {
    String name = url.substring(url.lastIndexOf('/') + 1);
    String unique = Integer.toHexString(url.hashCode());
    // Each session descriptor has its own folder, so sessions with different descriptors do not
    // share a macros file.
    return helpersDir().resolve("macros-files").resolve(context.getDescriptor()).resolve(name + "-" + unique + ".h").toFile();
  }

  /** Whether the path is an injected macros file of a session. */
  public static boolean isMacroPath(@NotNull String path) {
    // The path is made absolute and normalized first, so a relative path or one with .. is judged
    // by where it points. Path.startsWith compares whole name elements, so a sibling such as
    // macros-files2 does not match.
    return Path.of(path).toAbsolutePath().normalize().startsWith(helpersDir().resolve("macros-files"));
  }

  public static @NotNull String getMacrosFileUrl(@NotNull ClangDaemonContext context, @NotNull String url) {
    return LocalFileSystem.PROTOCOL_PREFIX + getMacrosFilePath(context, url).getPath();
  }

  /** Whether the file may be sent to clangd: not if the server crashed too often while parsing it. */
  public static boolean isAllowedByGuard(@NotNull ClangDaemonContext context, @NotNull String url) {
    return !context.getCrashHandler().isBanned(url);
  }

  private static @NotNull Path helpersDir() {
    return Path.of(PathManager.getSystemPath(), "clangd");
  }

  private static void write(@NotNull Path file, @NotNull String text) {
    // An existing file is left as it is, even if its text differs from the constant.
    if (Files.exists(file)) return;
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, text);
    }
    catch (IOException e) {
      // A failure is only logged. The path is still returned, and the next call tries the write
      // again.
      LOG.warn("Cannot write " + file, e);
    }
  }
}
