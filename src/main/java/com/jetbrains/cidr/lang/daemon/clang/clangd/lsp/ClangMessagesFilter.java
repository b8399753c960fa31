package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Which lines of clangd's error output and which messages to and from it are kept out of the log.
 */
public interface ClangMessagesFilter {
  /**
   * True for a line of clangd's error output that is left out of the log.
   */
  boolean matchesBlockedError(@NonNls @NotNull String message);

  /**
   * True for a message between client and server that is left out of the log.
   */
  boolean matchesBlockedCommunication(@NonNls @NotNull String message);
}
