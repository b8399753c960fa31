package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.messages.Topic;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.jetbrains.annotations.NotNull;

/**
 * Told, on the project's message bus, when the clangd process runs, crashes or shuts down, and of each message to and from it.
 */
public interface ClangServerListener {
  Topic<ClangServerListener> TOPIC = Topic.create("clangd server", ClangServerListener.class);

  default void onServerRunning() {
  }

  default void onServerFailure() {
  }

  default void onServerShutDown() {
  }

  default void onMessage(@NotNull Message message, boolean isIncoming) {
  }
}
