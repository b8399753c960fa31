/*
 * Sends clion/reloadIndex with the given parameters, then records the index file's URI in the
 * remote workspace. A notification gets no reply, so the URI is stored right after sending rather
 * than once an answer arrives.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;

/**
 * Has clangd load an index file; the remote workspace remembers it.
 */
public final class ClangReloadIndexNotification {
  private final @NotNull ClionReloadIndexParams myParams;

  public ClangReloadIndexNotification(@NotNull ClionReloadIndexParams params) {
    myParams = params;
  }

  public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.clionReloadIndex(myParams);
    ws.setLoadedIndexParams(myParams.getIndex().getUri());
  }
}
