/*
 * Sends clion/reloadGraph for an include graph file, then stores its URI in the remote workspace.
 * It is not a ClangInteraction: the caller supplies the server and workspace, and the URI is
 * recorded without waiting for any answer.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

/**
 * Has clangd load an include graph file; the remote workspace remembers it.
 */
public final class ClangReloadGraphNotification {
  private final @NotNull TextDocumentIdentifier myGraph;

  public ClangReloadGraphNotification(@NotNull TextDocumentIdentifier graph) {
    myGraph = graph;
  }

  public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    server.clionReloadGraph(myGraph);
    ws.setLoadedGraphUri(myGraph.getUri());
  }
}
