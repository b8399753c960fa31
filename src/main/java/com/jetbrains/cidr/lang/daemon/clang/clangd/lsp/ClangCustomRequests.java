package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom task requests of a session (clang-tidy, clazy, data flow analysis over many files) waiting for their
 * results, by request id.
 */
public final class ClangCustomRequests {
  private final @NotNull Map<Integer, CompletableFuture<?>> myPending = new ConcurrentHashMap<>();

  /** The server has stopped: no waiting request will get its result. */
  public void completeAllRequestsOnCrash() {
    for (Integer id : myPending.keySet()) {
      CompletableFuture<?> request = myPending.remove(id);
      if (request != null) request.completeExceptionally(new IllegalStateException("clangd stopped before request " + id + " was done"));
    }
  }
}
