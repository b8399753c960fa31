/*
 * Queues promises on a single-thread executor, so each one waits for its own preparation before
 * the next is looked at, and interactions reach the accessor in planning order. A task that finds
 * the planner stopped, fails to prepare, gets null or cannot be posted rejects its promise.
 * sendImmediately goes straight to the accessor and bypasses the queue.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.ConcurrencyUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Sends the planned interactions to the server accessor in the order they were planned, each once it is prepared.
 */
public final class ClangRequestsPlanner {
  private static final Logger LOG = Logger.getInstance(ClangRequestsPlanner.class);

  private final @NotNull ClangServerAccessor myAccessor;
  private final @NotNull ExecutorService myExecutor;
  private volatile boolean myStopped;

  public ClangRequestsPlanner(@NotNull ClangServerAccessor accessor, @NotNull String descriptor) {
    myAccessor = accessor;
    myExecutor = ConcurrencyUtil.newSingleThreadExecutor("Clangd requests planner [" + descriptor + "]");
  }

  public void plan(@NotNull ClangInteractionPromise promise) {
    try {
      myExecutor.execute(() -> {
        ClangInteraction interaction;
        try {
          // join blocks the planner's only thread, so a slow preparation holds back every
          // interaction planned after it.
          interaction = myStopped ? null : promise.getInteraction().join();
        }
        catch (Throwable e) {
          LOG.warn("Failed to prepare " + promise, e);
          interaction = null;
        }
        if (interaction == null || myAccessor.post(interaction) == null) {
          promise.reject();
        }
      });
    }
    catch (RejectedExecutionException e) {
      // After stop, shutdown makes execute throw, so a promise planned later is rejected at once.
      promise.reject();
    }
  }

  public @Nullable CompletableFuture<Boolean> sendImmediately(@NotNull ClangInteraction interaction) {
    return myAccessor.post(interaction);
  }

  /** The interactions still planned are rejected. */
  public void stop() {
    myStopped = true;
    myExecutor.shutdown();
  }
}
