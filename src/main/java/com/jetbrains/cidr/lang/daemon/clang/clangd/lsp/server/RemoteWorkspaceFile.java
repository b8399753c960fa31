package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file as the clangd process has it: the version and text last sent, by which kind of notification, whether it is
 * open, saved and parsed, and the parse parameters last sent.
 */
public interface RemoteWorkspaceFile extends WorkspaceFile {
  /**
   * Each default is what a file reads before anything is set: version -1 for never sent, saved,
   * not opened, not parsed.
   */
  Key<Integer> VERSION = new Key<>("VERSION", -1);
  Key<Class<?>> OP_CLASS = new Key<>("OP_CLASS", null);
  Key<String> CONTENT = new Key<>("CONTENT", null);
  Key<Boolean> IS_SAVED = new Key<>("IS_SAVED", true);
  Key<Boolean> IS_OPENED = new Key<>("IS_OPENED", false);
  Key<Boolean> IS_PARSED = new Key<>("IS_PARSED", false);
  Key<ClionReparseTextDocumentParams> REMOTE_COMPILATION_COMMAND = new Key<>("REMOTE_COMPILATION_COMMAND", null);

  default @Nullable ClionReparseTextDocumentParams getReparseParams() {
    return getOrDefault(REMOTE_COMPILATION_COMMAND);
  }

  default @Nullable String getContent() {
    return getOrDefault(CONTENT);
  }

  default boolean isOpened() {
    // The value is unboxed, so a null stored under IS_OPENED or IS_SAVED makes this and isSaved
    // throw.
    return getOrDefault(IS_OPENED);
  }

  default boolean isSaved() {
    return getOrDefault(IS_SAVED);
  }

  /**
   * A typed form of put: the key's type checks the value at compile time.
   */
  default <T> void set(@NotNull Key<T> key, @Nullable T value) {
    put(key, value);
  }
}
