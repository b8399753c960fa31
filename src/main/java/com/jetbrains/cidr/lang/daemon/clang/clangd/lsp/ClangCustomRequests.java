package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCustomTaskResultParams;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import org.jetbrains.annotations.NotNull;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The custom task requests of a session (clang-tidy, clazy, data flow analysis over many files) waiting for their
 * results, by request id.
 */
public final class ClangCustomRequests {
  /**
   * An id stays here until its result, a cancel or a crash takes it out; a result for an id not in
   * the map is dropped.
   */
  private final @NotNull Map<Integer, CompletableFuture<?>> myPending = new ConcurrentHashMap<>();
  /**
   * Ids start at 1 and grow by one with each request.
   */
  private final @NotNull AtomicInteger myLastId = new AtomicInteger();

  /** A new request, waiting for its result. */
  public <T> @NotNull CustomRequest<T> newRequest() {
    CustomRequest<T> request = new CustomRequest<>(myLastId.incrementAndGet(), new CompletableFuture<>());
    // Registered before the request is handed out, so a result that comes back at once still finds
    // its future.
    myPending.put(request.getId(), request.getResult());
    return request;
  }

  /** The request's result is no longer awaited. */
  public void cancel(@NotNull CustomRequest<?> request) {
    // Removed first, so a result that arrives later finds nothing and is dropped.
    myPending.remove(request.getId());
    request.getResult().cancel(false);
  }

  /**
   * A result from the server completes its request: clang-tidy's diagnostics are read against the file's text when they
   * are asked for, clazy's are given as clangd sent them, the data flow tuples are inflated.
   */
  @SuppressWarnings("unchecked")
  public void onResult(@NotNull ClangDaemonContext context, @NotNull ClionCustomTaskResultParams params) {
    // remove rather than get, so each request is completed once; a second result with the same id
    // is ignored.
    CompletableFuture<Object> request = (CompletableFuture<Object>)myPending.remove(params.getId());
    if (request == null) return;
    if (params.getError() != null) {
      request.completeExceptionally(new IllegalStateException(params.getError()));
      return;
    }
    // A missing diagnostics list counts as empty.
    List<? extends ClangDiagnostic> diagnostics = Objects.requireNonNullElse(params.getDiagnostics(), List.of());
    switch (params.getKind()) {
      // The file's text is read only when the supplier is called; if the file or its document is
      // gone by then, the list is empty.
      case ClangTidy -> request.complete((Supplier<List<ClangTidyDiagnostic>>)() -> {
        VirtualFile file = context.getIdeFacade().getVirtualFile(context.getUrlConverter().toUrlFromUri(params.getTargetUri()));
        Document document = file != null ? context.getIdeFacade().getDocument(file) : null;
        return document != null ? ClangTidyDiagnostic.fromClangDiagnostics(diagnostics, document.getImmutableCharSequence(), file.getPath()) : List.of();
      });
      case Clazy -> request.complete((Supplier<List<? extends ClangDiagnostic>>)() -> diagnostics);
      case Dfa -> {
        // The tuples come as Base64 of compressed data; no tuples, or none extracted, give an
        // empty stream.
        List<DFARawTuple> tuples = params.getDfaTuples() == null ? null
                                   : ClangCompressionUtil.extractDFATuples(Base64.getDecoder().decode(params.getDfaTuples()));
        request.complete(tuples != null ? tuples.stream() : Stream.empty());
      }
    }
  }

  /** The server has stopped: no waiting request will get its result. */
  public void completeAllRequestsOnCrash() {
    // Each id is removed before its future fails, so a result arriving at the same time cannot
    // complete it too; a null means another thread took it first.
    for (Integer id : myPending.keySet()) {
      CompletableFuture<?> request = myPending.remove(id);
      if (request != null) request.completeExceptionally(new IllegalStateException("clangd stopped before request " + id + " was done"));
    }
  }
}
