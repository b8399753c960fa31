package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told of each value put into a workspace file.
 */
public interface WorkspaceFileListener {
  <T> void onChanged(@NotNull String url, WorkspaceFile.@NotNull Key<T> key, @Nullable T value);
}
