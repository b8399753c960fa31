package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.NotNull;

/**
 * An interaction that reads the AST of a file, which is parsed again first if a restarted server has lost it.
 */
public interface ClangASTReadRequest extends ClangInteraction {
  /**
   * The URL of the file whose AST is read; this is the file parsed again when a restarted server
   * has lost it.
   */
  @NotNull String getAstFileUrl();
}
