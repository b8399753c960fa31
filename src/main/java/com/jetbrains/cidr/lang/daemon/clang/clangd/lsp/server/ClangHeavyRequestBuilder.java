package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Prepares interactions whose parameters take long to compute (a compile command), off the caller's thread.
 */
public final class ClangHeavyRequestBuilder {
  private final @NotNull Executor myExecutor;

  public ClangHeavyRequestBuilder(@NotNull Executor executor) {
    myExecutor = executor;
  }

  public <T> @NotNull CompletableFuture<T> laterAsync(@NotNull Supplier<? extends CompletableFuture<T>> supplier) {
    // The supplier runs on the executor, and thenCompose flattens its future, so a failure in
    // either step fails the result.
    return CompletableFuture.supplyAsync(supplier, myExecutor).thenCompose(future -> future);
  }
}
