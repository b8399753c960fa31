package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;

/**
 * Gives clangd a batch of the project's compilation database; the remote workspace keeps the batches.
 */
public final class ClangSetCDBNotification {
  private final @NotNull ClionSetCDBParams myParams;

  public ClangSetCDBNotification(@NotNull ClionSetCDBParams params) {
    myParams = params;
  }

  public void sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The batch is recorded in the workspace only after the send call returns. If the send throws,
    // the batch is not recorded.
    server.clionSetCDB(myParams);
    ws.addOrSetCDB(myParams);
  }
}
