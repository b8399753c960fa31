package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Something sent to the clangd process, on the server accessor's thread, with the remote workspace that records it.
 */
public interface ClangInteraction {
  /**
   * Used in trace logs and in the message of a rejection.
   */
  @NonNls String getName();

  void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);

  /** Whether the server is to be started (or restarted) for this, rather than the interaction skipped. */
  boolean requiresRecover();

  /** The server was down, so nothing was sent. */
  void onSkipped(@NotNull ClangRemoteWorkspace ws);

  /** The interaction failed or the service was stopped. */
  void onRejected();

  static @NotNull ClangRequestBuilder newInteraction(@NonNls @NotNull String name) {
    return new ClangRequestBuilder(name);
  }
}
