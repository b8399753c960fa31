package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The helper files that compile commands for clangd point at, written under the IDE's system directory on first use:
 * the folder searched before Qt's headers (its {@code QtCore} folder holds a {@code qobjectdefs.h} that defers to Qt's own)
 * and the header included for GCC's ARM SVE intrinsics, which turns clang's SVE feature macro on.
 */
public final class ClangRequestsHelper {
  private static final Logger LOG = Logger.getInstance(ClangRequestsHelper.class);

  private static final @NonNls String QOBJECTDEFS = """
    #pragma once
    #include_next <qobjectdefs.h>
    """;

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
    write(dir.resolve("QtCore").resolve("qobjectdefs.h"), QOBJECTDEFS);
    return dir.toString();
  }

  public static @NotNull String getArmSveWorkaroundPath() {
    Path file = helpersDir().resolve("arm_sve_workaround.h");
    write(file, ARM_SVE_WORKAROUND);
    return file.toString();
  }

  private static @NotNull Path helpersDir() {
    return Path.of(PathManager.getSystemPath(), "clangd");
  }

  private static void write(@NotNull Path file, @NotNull String text) {
    if (Files.exists(file)) return;
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, text);
    }
    catch (IOException e) {
      LOG.warn("Cannot write " + file, e);
    }
  }
}
