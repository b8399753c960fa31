package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Reports a crash of a session's clangd: its message, and the files (by URL) whose sources may go with the report.
 */
public interface ClangCrashReporter {
  /**
   * fileUrls may be null, so implementations must accept a report with no file list.
   */
  void report(@NotNull ClangDaemonContext context, @NotNull String message, @Nullable List<String> fileUrls);
}
