package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.messages.Topic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.IndexerState;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Told, on the project's message bus, when the clangd process runs, crashes or shuts down, of each message to and from
 * it, and of an indexer clangd's indexing.
 */
public interface ClangServerListener {
  /**
   * Publishing on the project's bus calls each subscriber in turn, so a slow listener delays the
   * publisher.
   */
  Topic<ClangServerListener> TOPIC = Topic.create("clangd server", ClangServerListener.class);

  /**
   * Every method defaults to doing nothing, so a listener overrides only what it needs.
   */
  default void onServerRunning() {
  }

  default void onServerFailure() {
  }

  default void onServerShutDown() {
  }

  /**
   * Called for every message in both directions, so it should return quickly.
   */
  default void onMessage(@NotNull Message message, boolean isIncoming) {
  }

  default void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
  }

  default void onIndexingProgress(int percentage, String message) {
  }

  default void onIndexingFinished(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
  }

  default void onIndexingCanceled() {
  }

  default void onIndexingMessage(@NotNull String message) {
  }

  default void onIndexingStateChanged(@NotNull IndexerState state) {
  }
}
