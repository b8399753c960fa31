package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * An interaction still being prepared; it is rejected when its preparation fails or gives none.
 */
public interface ClangInteractionPromise {
  @NotNull CompletableFuture<? extends ClangInteraction> getInteraction();

  /**
   * Runs the rejection handlers; in the shown implementation, this does not complete the
   * interaction future.
   */
  void reject();
}
