package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.NotNull;

/**
 * A diagnostic clangd reports for a file.
 */
public interface ClangDiagnostic {
  @NotNull String getMessage();
}
