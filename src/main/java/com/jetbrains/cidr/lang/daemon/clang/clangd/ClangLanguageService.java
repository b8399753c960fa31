package com.jetbrains.cidr.lang.daemon.clang.clangd;

/**
 * A clangd instance working for a project.
 */
public interface ClangLanguageService {
  enum Kind {Clangd, Indexer, StatelessIndexer}

  /** Stops the server; it starts again on the next request. */
  void shutDownServer();
}
