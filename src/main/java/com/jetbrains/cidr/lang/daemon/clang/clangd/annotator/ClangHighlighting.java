package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

/**
 * A range of a file that clangd colours by what it names (semantic highlighting); lines and columns are 0-based.
 */
public interface ClangHighlighting {
  /**
   * Positions are line and column pairs, not document offsets.
   */
  int getStartLine();

  int getStartColumn();

  int getEndLine();

  int getEndColumn();
}
