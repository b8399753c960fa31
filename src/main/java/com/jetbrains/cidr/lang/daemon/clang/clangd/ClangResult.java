package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/**
 * A result of clangd handed to a consumer. The consumer either takes its future, and then has to release it, or leaves it,
 * and then it is released as soon as the consumer returns.
 */
public interface ClangResult<T> {
  /**
   * Whoever calls this must release the returned future; otherwise the future is released once the
   * consumer returns.
   */
  @NotNull ClangResultFuture<T> iWillNotForgetToCancelTheFuture();
}
