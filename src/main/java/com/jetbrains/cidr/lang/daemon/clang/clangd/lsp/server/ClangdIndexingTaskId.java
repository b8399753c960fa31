package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * The tasks of an indexer clangd's indexing.
 */
public enum ClangdIndexingTaskId {
  /**
   * The names are lowercase and reach listeners through onIndexingStarted.
   */
  preprocessing,
  indexing
}
