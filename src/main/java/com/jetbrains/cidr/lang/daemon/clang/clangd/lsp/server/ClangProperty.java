package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * What of a file an interaction reads or writes: its text, or its parsed AST.
 */
public enum ClangProperty {
  Content,
  /**
   * On a restarted server, reading the AST may require parsing the file again first.
   */
  Ast
}
