package com.intellij.cidr.cpp.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * The token types of the C/C++ lexer. The types of words and signs that no caller tells apart (other keywords,
 * numbers, character literals, other operators) are the lexer's own.
 */
public final class CidrTokenTypeProvider {
  /**
   * Package-private types, told apart by no caller. Every provider makes its own instances, so
   * types compare equal only with those of the same lexer's provider.
   */
  final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");
  final IElementType KEYWORD = new IElementType("KEYWORD");
  final IElementType NUMBER = new IElementType("NUMBER");
  final IElementType CHARACTER_LITERAL = new IElementType("CHARACTER_LITERAL");
  final IElementType OPERATION = new IElementType("OPERATION");
  final IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER");

  /** Spaces, tabs and line ends. */
  public final TokenSet WHITESPACES = TokenSet.create(WHITE_SPACE);
  public final IElementType EOL_COMMENT = new IElementType("EOL_COMMENT");
  public final IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT");
  public final IElementType IDENTIFIER = new IElementType("IDENTIFIER");
  /** A string literal with its encoding prefix, raw ones too. */
  public final IElementType STRING_LITERAL = new IElementType("STRING_LITERAL");
  /** A `#`, unless it starts an `#include` that a preprocessor lexer gives as {@link #INCLUDE_DIRECTIVE}. */
  public final IElementType HASH = new IElementType("HASH");
  /** `#include`, `#include_next` or `#import`, spaces after the `#` included. */
  public final IElementType INCLUDE_DIRECTIVE = new IElementType("INCLUDE_DIRECTIVE");
  public final IElementType LPAR = new IElementType("LPAR");
  public final IElementType RPAR = new IElementType("RPAR");
  public final IElementType LBRACKET = new IElementType("LBRACKET");
  public final IElementType RBRACKET = new IElementType("RBRACKET");
  public final IElementType COMMA = new IElementType("COMMA");
  /** A single `:`; `::` is an operator. */
  public final IElementType COLON = new IElementType("COLON");
  public final IElementType SEMICOLON = new IElementType("SEMICOLON");
  public final IElementType DOT = new IElementType("DOT");
  /**
   * `__attribute__` and `__attribute`, in C and C++.
   */
  public final IElementType __ATTRIBUTE_KEYWORD = new IElementType("__ATTRIBUTE_KEYWORD");
  /**
   * `asm`, `__asm` and `__asm__`.
   */
  public final IElementType __ASM_KEYWORD = new IElementType("__ASM_KEYWORD");
  /**
   * `volatile`, `__volatile` and `__volatile__`.
   */
  public final IElementType VOLATILE_KEYWORD = new IElementType("VOLATILE_KEYWORD");
  /** `import` of a C++20 module. */
  public final IElementType IMPORT_MODULE_KEYWORD = new IElementType("IMPORT_MODULE_KEYWORD");
}
