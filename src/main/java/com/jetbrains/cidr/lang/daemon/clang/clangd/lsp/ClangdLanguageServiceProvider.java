package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a project's clangd services.
 */
public interface ClangdLanguageServiceProvider {
  /** The service, if it is running. */
  @Nullable ClangLanguageService getIfStarted();

  /** The service, started if clangd is on for the project; null if it is off. */
  @Nullable ClangLanguageService getOrStart();

  /** The stateless indexer, if it is running. */
  @Nullable ClangdIndexerService getIfStartedStatelessIndexer();

  /** The stateless indexer, started if it is on for the project; null if it is off. */
  @Nullable ClangdIndexerService getOrStartStatelessIndexer();
}
