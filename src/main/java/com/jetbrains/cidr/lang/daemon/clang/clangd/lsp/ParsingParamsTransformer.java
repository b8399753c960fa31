package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import org.jetbrains.annotations.NotNull;

/**
 * Changes the parameters of one parse, and how far its compile command is trusted.
 */
public interface ParsingParamsTransformer {
  @NotNull ClionReparseTextDocumentParams transform(@NotNull ClionReparseTextDocumentParams params);

  /**
   * Returns how far the changed command is still trusted; it may add bits with
   * Trustworthiness.with.
   */
  @NotNull Trustworthiness transform(@NotNull Trustworthiness trustworthiness);
}
