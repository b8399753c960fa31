package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * Runs interactions with one clangd process session, starting or restarting the process when they need it.
 */
public interface ClangServerAccessor {
  boolean isRunningSynchronously();

  /** The error that keeps the server from starting at all, if there was one. */
  @Nullable ClangdFatalError getFatalError();

  /** Stops the server; the next interaction that needs it starts it again. */
  @NotNull ClangStopData shutDown();

  /** Stops the server for good. */
  @NotNull ClangStopData stop();

  /**
   * Nullable because the process starts only when an interaction needs it, and it can be stopped.
   */
  @Nullable ServerCapabilities getCapabilities();

  @Nullable ServerConnection getServerConnection();

  /**
   * Unlike ClangServer#getRemoteEndpoint, this may be null, for the same reason as the
   * capabilities.
   */
  @Nullable Endpoint getRemoteEndpoint();

  /** Runs the interaction; the future tells whether it was sent. Null if the accessor is stopped. */
  @Nullable CompletableFuture<Boolean> post(@NotNull ClangInteraction request);
}
