package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/** The future of a result of clangd, and how clangd is told that it is no longer awaited: once, on release. */
public final class ClangResultFuture<T> {
  private final @NotNull CompletableFuture<T> myFuture;
  private final @NotNull Runnable myOnRelease;
  private final @NotNull AtomicBoolean myReleased = new AtomicBoolean();

  public ClangResultFuture(@NotNull CompletableFuture<T> future, @NotNull Runnable onRelease) {
    myFuture = future;
    myOnRelease = onRelease;
  }

  public @NotNull CompletableFuture<T> asFuture() {
    return myFuture;
  }

  public void release() {
    // compareAndSet lets only the first of any number of calls, from any thread, run the release
    // action.
    if (myReleased.compareAndSet(false, true)) myOnRelease.run();
  }
}
