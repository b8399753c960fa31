package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import org.jetbrains.annotations.NotNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

/**
 * The connection to a running clangd: the streams of its messages and of its error output, and its end.
 */
public interface ServerConnection {
  /**
   * True while the server process is still running.
   */
  boolean isActive();

  /** Ends the server at once. */
  void kill();

  /** Asks the server to end. */
  void stop();

  /** Completes with the server's exit code when it has ended. */
  @NotNull CompletableFuture<Integer> getStopFuture();

  /** What the server sends. */
  @NotNull InputStream getInputStream();

  /** Where the messages to the server go. */
  @NotNull OutputStream getOutputStream();

  /**
   * The server's error output, kept apart from its messages.
   */
  @NotNull InputStream getErrorStream();
}
