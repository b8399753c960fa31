package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * Why clangd cannot run at all; after one of these the server is not restarted.
 */
public enum ClangdFatalError {
  /**
   * Whatever the cause, the accessor reports it through getFatalError.
   */
  FailedToInitialize,
  NotACLionClangd,
  MismatchedVersion
}
