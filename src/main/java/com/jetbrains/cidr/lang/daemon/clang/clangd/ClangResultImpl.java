package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/** A named result of clangd: its future, and what releasing it does. */
public final class ClangResultImpl<T> implements ClangResult<T> {
  private final @NotNull @NonNls String myName;
  private final @NotNull ClangResultFuture<T> myFuture;
  /**
   * Volatile, so that a take on one thread is seen by releaseIfNotTaken on another.
   */
  private volatile boolean myTaken;

  public ClangResultImpl(@NotNull @NonNls String name, @NotNull CompletableFuture<T> future, @NotNull Runnable onRelease) {
    myName = name;
    myFuture = new ClangResultFuture<>(future, onRelease);
  }

  @Override
  public @NotNull ClangResultFuture<T> iWillNotForgetToCancelTheFuture() {
    myTaken = true;
    return myFuture;
  }

  /** Releases the result unless its consumer took it. */
  public void releaseIfNotTaken() {
    if (!myTaken) myFuture.release();
  }

  @Override
  public String toString() {
    // The name only, for logs and debugging.
    return myName;
  }
}
