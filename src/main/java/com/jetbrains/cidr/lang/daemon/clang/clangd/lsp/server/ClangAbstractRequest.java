/*
 * Base for clangd requests. It bridges the answer future a subclass produces on each send to one
 * result future that callers can hold from construction. send forwards the answer or the failure.
 * A null answer, a skipped interaction and a rejection each settle the result as well.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/**
 * A request to clangd with its parameters; its result completes when clangd answers, with null when the server was down,
 * and exceptionally when the request failed or was rejected.
 */
public abstract class ClangAbstractRequest<P, R> implements ClangInteraction {
  protected final @NotNull P myParams;
  /**
   * Created together with the request, so callers can wait on it before the request is sent. Once
   * the result is completed, later completions leave it unchanged.
   */
  private final @NotNull CompletableFuture<R> myResult = new CompletableFuture<>();

  protected ClangAbstractRequest(@NotNull P params) {
    myParams = params;
  }

  /**
   * A subclass returns null when it sent nothing, and the result then resolves to null.
   */
  protected abstract @Nullable CompletableFuture<R> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);

  public @NotNull CompletableFuture<R> getResult() {
    return myResult;
  }

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    CompletableFuture<R> answer = sendRequest(server, ws);
    if (answer == null) {
      myResult.complete(null);
      return;
    }
    // Copies the outcome across: an error from the answer completes the result exceptionally with
    // that error, and otherwise the answer's value is used.
    answer.whenComplete((result, error) -> {
      if (error != null) myResult.completeExceptionally(error);
      else myResult.complete(result);
    });
  }

  @Override
  public boolean requiresRecover() {
    return true;
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    // A skipped request resolves to null, the same as a server that was down.
    myResult.complete(null);
  }

  @Override
  public void onRejected() {
    // Rejection completes the result with a CancellationException, so get or join on the result
    // reports cancellation rather than returning null.
    myResult.completeExceptionally(new CancellationException(getName() + " was rejected"));
  }
}
