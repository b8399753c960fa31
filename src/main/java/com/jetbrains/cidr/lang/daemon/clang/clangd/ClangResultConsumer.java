package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/** What is done with a result of clangd. */
@FunctionalInterface
public interface ClangResultConsumer<T, E extends Throwable> {
  /**
   * E lets a consumer throw its own checked exception out of consume.
   */
  void consume(@NotNull ClangResult<T> result) throws E;
}
