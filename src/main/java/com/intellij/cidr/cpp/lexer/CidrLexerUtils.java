package com.intellij.cidr.cpp.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrLexerUtils {
  private CidrLexerUtils() {
  }

  /** Moves past the current token and then past spaces and comments; gives the type of the token it stops at, null at the end. */
  public static @Nullable IElementType goToNextSignificantToken(@NotNull CidrLexer lexer) {
    CidrTokenTypeProvider types = lexer.getTokenTypeProvider();
    // The current token is skipped first, even when it is itself significant; BAD_CHARACTER counts
    // as significant.
    lexer.advance();
    IElementType type = lexer.getTokenType();
    while (type != null && (types.WHITESPACES.contains(type) || type == types.BLOCK_COMMENT || type == types.EOL_COMMENT)) {
      lexer.advance();
      type = lexer.getTokenType();
    }
    return type;
  }
}
