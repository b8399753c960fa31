/*
 * Copies the start and end positions and the new text of an LSP TextEdit into public final fields.
 * toString renders them as startLine:startColumn-endLine:endColumn 'text', for example 2:0-2:4
 * 'foo'.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.NotNull;

/**
 * A replacement of the text between two positions (0-based lines and columns).
 */
public final class ClangLineColReplace {
  public final int startLine;
  public final int startColumn;
  public final int endLine;
  public final int endColumn;
  public final @NotNull String text;

  public ClangLineColReplace(@NotNull TextEdit edit) {
    startLine = edit.getRange().getStart().getLine();
    startColumn = edit.getRange().getStart().getCharacter();
    endLine = edit.getRange().getEnd().getLine();
    endColumn = edit.getRange().getEnd().getCharacter();
    text = edit.getNewText();
  }

  @Override
  public String toString() {
    return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn + " '" + text + "'";
  }
}
