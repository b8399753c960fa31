package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * A stopping clangd: its exit code to come, and how to kill it if it takes too long.
 */
public final class ClangStopData {
  /**
   * An exit code of 0 already in place and a kill that does nothing: a stop with nothing to wait
   * for.
   */
  public static final ClangStopData EMPTY = new ClangStopData(CompletableFuture.completedFuture(0), () -> {});

  public final @NotNull CompletableFuture<Integer> exitCode;
  public final @NotNull Runnable killRunnable;

  public ClangStopData(@NotNull CompletableFuture<Integer> exitCode, @NotNull Runnable killRunnable) {
    this.exitCode = exitCode;
    this.killRunnable = killRunnable;
  }
}
