/*
 * Turns a character sequence into tokens on demand, holding only the text and the bounds and type
 * of the current token. start resets the position to 0 and lexes the first token; each advance
 * lexes the next one from where the last ended, so a caller reads getTokenType and getTokenText
 * between advances. lexToken picks a branch from the first character: whitespace, comments, words
 * (which wordType types, or which become prefixed literals), numbers, quoted literals, `#`,
 * punctuation, and then the operator table. The settings decide the keyword sets and whether
 * include directives are single tokens, and the provider supplies every returned type.
 */
package com.intellij.cidr.cpp.lexer;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * A C/C++ lexer: it splits the text into tokens, one at a time, whitespace and comments included, so that the tokens'
 * texts put together give the text back. Which words are keywords depends on its settings.
 */
public final class CidrLexer {
  /**
   * Keywords of C at every standard, double-underscore spellings included; wordType uses this set
   * only when the language is not C++.
   */
  private static final Set<String> C_KEYWORDS = Set.of(
    "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum", "extern", "float",
    "for", "goto", "if", "inline", "int", "long", "register", "restrict", "return", "short", "signed", "sizeof", "static",
    "struct", "switch", "typedef", "union", "unsigned", "void", "while", "_Alignas", "_Alignof", "_Atomic", "_Bool",
    "_Complex", "_Generic", "_Imaginary", "_Noreturn", "_Static_assert", "_Thread_local", "__restrict", "__restrict__",
    "__inline", "__inline__", "__const", "__signed", "__signed__", "__typeof", "__typeof__", "typeof", "__extension__",
    "__alignof", "__alignof__", "__builtin_va_arg", "__builtin_offsetof", "__label__", "__thread", "__int128");
  /**
   * Added to the C keywords only when the standard supports C23, so `bool` is an identifier under
   * an earlier C standard.
   */
  private static final Set<String> C23_KEYWORDS = Set.of(
    "alignas", "alignof", "bool", "constexpr", "false", "nullptr", "static_assert", "thread_local", "true", "typeof_unqual");
  private static final Set<String> CPP_KEYWORDS = Set.of(
    "alignas", "alignof", "auto", "bool", "break", "case", "catch", "char", "char16_t", "char32_t", "class", "const",
    "constexpr", "const_cast", "continue", "decltype", "default", "delete", "do", "double", "dynamic_cast", "else", "enum",
    "explicit", "export", "extern", "false", "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable",
    "namespace", "new", "noexcept", "nullptr", "operator", "private", "protected", "public", "register",
    "reinterpret_cast", "return", "short", "signed", "sizeof", "static", "static_assert", "static_cast", "struct", "switch",
    "template", "this", "thread_local", "throw", "true", "try", "typedef", "typeid", "typename", "union", "unsigned",
    "using", "virtual", "void", "wchar_t", "while", "__restrict", "__restrict__", "__inline", "__inline__", "__const",
    "__signed", "__signed__", "__typeof", "__typeof__", "__extension__", "__alignof", "__alignof__", "__builtin_va_arg",
    "__builtin_offsetof", "__label__", "__thread", "__int128", "__decltype");
  /**
   * Added only when the standard supports C++20: under C++17, `concept` is an identifier.
   */
  private static final Set<String> CPP20_KEYWORDS = Set.of(
    "char8_t", "concept", "consteval", "constinit", "co_await", "co_return", "co_yield", "requires");
  /**
   * Keywords in either language, but only with msvcExtensions set.
   */
  private static final Set<String> MSVC_KEYWORDS = Set.of(
    "__int8", "__int16", "__int32", "__int64", "__declspec", "__cdecl", "__stdcall", "__fastcall", "__thiscall",
    "__vectorcall", "__forceinline", "__ptr32", "__ptr64", "__w64", "__unaligned", "__based", "__try", "__except",
    "__finally", "__leave");
  private static final Set<String> NULLABILITY_KEYWORDS = Set.of("_Nonnull", "_Nullable", "_Nullable_result", "_Null_unspecified");
  /**
   * These give __ASM_KEYWORD whatever the language or settings are.
   */
  private static final Set<String> ASM_KEYWORDS = Set.of("asm", "__asm", "__asm__");
  /**
   * A word from this set that is directly followed by a quote joins the literal as one token, e.g.
   * `u8"x"` or `L'a'`. Words ending in R open raw strings and never take a `'`, so `R'a'` is the
   * identifier `R` followed by a character literal.
   */
  private static final Set<String> STRING_PREFIXES = Set.of("L", "u", "U", "u8", "R", "LR", "uR", "UR", "u8R");
  /** Operators by length, longest first, as the lexer matches them. */
  private static final String[][] OPERATORS = {
    {"<<=", ">>=", "<=>", "->*", "..."},
    {"->", "++", "--", "<<", ">>", "<=", ">=", "==", "!=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
      "::", ".*", "##"},
  };

  private final @NotNull CidrLexerSettings mySettings;
  private final @NotNull CidrTokenTypeProvider myTypes;
  /**
   * Empty until start, so advance before start sets the type to null.
   */
  private @NotNull CharSequence myText = "";
  /**
   * The token is the half-open range [myStart, myEnd); the next token starts at myEnd, so the
   * tokens cover the text without gaps.
   */
  private int myStart;
  private int myEnd;
  private @Nullable IElementType myType;

  public CidrLexer(@NotNull CidrLexerSettings settings, @NotNull CidrTokenTypeProvider tokenTypeProvider) {
    mySettings = settings;
    myTypes = tokenTypeProvider;
  }

  public @NotNull CidrTokenTypeProvider getTokenTypeProvider() {
    return myTypes;
  }

  /**
   * Setting myEnd to 0 makes advance begin at offset 0, so the first token is ready when this
   * returns; calling it again restarts on new text.
   */
  public void start(@NotNull CharSequence text) {
    myText = text;
    myEnd = 0;
    advance();
  }

  /** The type of the current token, null past the end of the text. */
  public @Nullable IElementType getTokenType() {
    return myType;
  }

  /**
   * Past the end, myStart equals myEnd, so this gives an empty string.
   */
  public @NotNull String getTokenText() {
    return myText.subSequence(myStart, myEnd).toString();
  }

  /**
   * Past the end the bounds stay equal and further calls keep the type null.
   */
  public void advance() {
    myStart = myEnd;
    if (myStart >= myText.length()) {
      myType = null;
      return;
    }
    myType = lexToken();
  }

  /**
   * myEnd starts one past myStart, so single-character tokens need no further move, and every
   * branch consumes at least one character, which keeps advance moving forward.
   */
  private @NotNull IElementType lexToken() {
    char c = myText.charAt(myStart);
    myEnd = myStart + 1;
    // A run of spaces, tabs and line ends, of any length, is one token.
    if (Character.isWhitespace(c)) {
      while (myEnd < myText.length() && Character.isWhitespace(myText.charAt(myEnd))) myEnd++;
      return myTypes.WHITE_SPACE;
    }
    // The line end is not part of the comment; it starts the next whitespace token.
    if (c == '/' && at(myEnd, '/')) {
      while (myEnd < myText.length() && myText.charAt(myEnd) != '\n') myEnd++;
      return myTypes.EOL_COMMENT;
    }
    if (c == '/' && at(myEnd, '*')) {
      int close = indexOf("*/", myEnd + 1);
      myEnd = close < 0 ? myText.length() : close + 2;
      return myTypes.BLOCK_COMMENT;
    }
    if (isIdentifierStart(c)) {
      while (myEnd < myText.length() && isIdentifierPart(myText.charAt(myEnd))) myEnd++;
      String word = myText.subSequence(myStart, myEnd).toString();
      // A prefix with a double quote, e.g. `LR"x(a)x"`, is lexed as one string, raw when the
      // prefix ends in R.
      if (STRING_PREFIXES.contains(word) && at(myEnd, '"')) return lexString(word.endsWith("R"));
      if (STRING_PREFIXES.contains(word) && !word.endsWith("R") && at(myEnd, '\'')) return lexQuoted(myEnd, myTypes.CHARACTER_LITERAL);
      return wordType(word);
    }
    // A digit, or a `.` directly followed by a digit as in `.5`, starts a number; a lone `.` falls
    // through to the operators or to DOT.
    if (Character.isDigit(c) || c == '.' && myEnd < myText.length() && Character.isDigit(myText.charAt(myEnd))) {
      lexNumber();
      return myTypes.NUMBER;
    }
    switch (c) {
      case '"': return lexString(false);
      case '\'': return lexQuoted(myStart, myTypes.CHARACTER_LITERAL);
      // A doubled `##` is taken here as the paste operator, before `#` is considered as a
      // directive start.
      case '#':
        if (at(myEnd, '#')) {
          myEnd++;
          return myTypes.OPERATION;
        }
        // `#` becomes an include directive only with the preprocessor setting and only when it is
        // the first non-blank character of its line; otherwise it is HASH alone.
        return mySettings.preprocessor && isLineStart() && lexIncludeDirective() ? myTypes.INCLUDE_DIRECTIVE : myTypes.HASH;
      case '(': return myTypes.LPAR;
      case ')': return myTypes.RPAR;
      case '[': return myTypes.LBRACKET;
      case ']': return myTypes.RBRACKET;
      case ',': return myTypes.COMMA;
      case ';': return myTypes.SEMICOLON;
    }
    // The groups are tried longest first, so `<<=` wins over `<<`, and `<<` wins over the single
    // `<` below.
    for (String[] operators : OPERATORS) {
      for (String operator : operators) {
        if (startsWith(operator, myStart)) {
          myEnd = myStart + operator.length();
          return myTypes.OPERATION;
        }
      }
    }
    // A single `:` or `.` is checked only after the operators, so `::`, `.*` and `...` are matched
    // first.
    switch (c) {
      case ':': return myTypes.COLON;
      case '.': return myTypes.DOT;
    }
    // The remaining one-character signs, braces included, are OPERATION; anything else, such as
    // `@`, is BAD_CHARACTER.
    return "+-*/%&|^~!=<>?{}".indexOf(c) >= 0 ? myTypes.OPERATION : myTypes.BAD_CHARACTER;
  }

  /**
   * The special words are tested before the keyword sets, whatever the language or settings.
   */
  private @NotNull IElementType wordType(@NotNull String word) {
    boolean cpp = mySettings.language.isCpp();
    if (word.equals("__attribute__") || word.equals("__attribute")) return myTypes.__ATTRIBUTE_KEYWORD;
    if (ASM_KEYWORDS.contains(word)) return myTypes.__ASM_KEYWORD;
    if (word.equals("volatile") || word.equals("__volatile") || word.equals("__volatile__")) return myTypes.VOLATILE_KEYWORD;
    // Only in C++ at C++20 or later; elsewhere `import` is in no keyword set and stays an
    // identifier.
    if (cpp && word.equals("import") && mySettings.standard.supports(OCLanguageStandard.CPP20)) return myTypes.IMPORT_MODULE_KEYWORD;
    boolean keyword = cpp ? CPP_KEYWORDS.contains(word) || mySettings.standard.supports(OCLanguageStandard.CPP20) && CPP20_KEYWORDS.contains(word)
                          : C_KEYWORDS.contains(word) || mySettings.standard.supports(OCLanguageStandard.C23) && C23_KEYWORDS.contains(word);
    // Extension keywords are added in either language; e.g. `__int64` is a keyword only with
    // msvcExtensions set.
    keyword |= mySettings.msvcExtensions && MSVC_KEYWORDS.contains(word)
               || mySettings.gccAutoType && word.equals("__auto_type")
               || mySettings.nullabilityKeywords && NULLABILITY_KEYWORDS.contains(word)
               || mySettings.availabilityExpression && word.equals("__builtin_available");
    return keyword ? myTypes.KEYWORD : myTypes.IDENTIFIER;
  }

  /** A string literal from its opening quote at {@code myEnd} (after a prefix) or {@code myStart}. */
  private @NotNull IElementType lexString(boolean raw) {
    // After a prefix, myStart holds a letter and the quote is at myEnd; without a prefix, myStart
    // is the quote itself.
    int quote = myText.charAt(myStart) == '"' ? myStart : myEnd;
    if (raw) {
      int open = indexOf("(", quote + 1);
      int lineEnd = indexOf("\n", quote + 1);
      // The delimiter is the text between the quote and `(`, and the `(` must come before the line
      // ends. E.g. for `R"ab(x)"ab)ab"`, close is `)ab"`, and the token ends after it. Without
      // such a `(`, the raw string is lexed as an ordinary quoted one.
      if (open >= 0 && (lineEnd < 0 || open < lineEnd)) {
        String close = ")" + myText.subSequence(quote + 1, open) + "\"";
        int end = indexOf(close, open + 1);
        // An unclosed raw string runs to the end of the text.
        myEnd = end < 0 ? myText.length() : end + close.length();
        return myTypes.STRING_LITERAL;
      }
    }
    return lexQuoted(quote, myTypes.STRING_LITERAL);
  }

  /** A literal from its opening quote at {@code open} to the same quote; an unclosed one ends with its line. */
  private @NotNull IElementType lexQuoted(int open, @NotNull IElementType type) {
    // The quote character is whichever one stands at open, so string and character literals share
    // this loop.
    char quote = myText.charAt(open);
    myEnd = open + 1;
    while (myEnd < myText.length()) {
      char c = myText.charAt(myEnd);
      // A backslash takes the next character with it, so `\"` and an escaped line end stay inside
      // the literal; a backslash at the very end of the text is taken as a plain character.
      if (c == '\\' && myEnd + 1 < myText.length()) {
        myEnd += 2;
        continue;
      }
      // An unclosed literal stops before the line end and leaves it to the next token.
      if (c == '\n') break;
      myEnd++;
      if (c == quote) break;
    }
    return type;
  }

  /** A preprocessing number: digits, letters, `.`, `'` separators, and signs after an exponent. */
  private void lexNumber() {
    while (myEnd < myText.length()) {
      char c = myText.charAt(myEnd);
      // myEnd is at least myStart + 1, so a previous character always exists.
      char previous = myText.charAt(myEnd - 1);
      // A sign joins the number only after an exponent letter: `1e+5` is one token, but `1+5` is
      // three. A `'` joins only when an identifier character follows, so `1'000` is one number.
      if ((c == '+' || c == '-') && "eEpP".indexOf(previous) >= 0 || isIdentifierPart(c) || c == '.' ||
          c == '\'' && myEnd + 1 < myText.length() && isIdentifierPart(myText.charAt(myEnd + 1))) {
        myEnd++;
      }
      else {
        break;
      }
    }
  }

  /** Past a `#` at {@code myStart}: takes spaces and the directive's name if it is an include. */
  private boolean lexIncludeDirective() {
    // Only spaces and tabs are skipped after the `#`; a line end stops the name.
    int i = myEnd;
    while (i < myText.length() && (myText.charAt(i) == ' ' || myText.charAt(i) == '\t')) i++;
    int nameStart = i;
    while (i < myText.length() && isIdentifierPart(myText.charAt(i))) i++;
    String name = myText.subSequence(nameStart, i).toString();
    // When the name is not an include, myEnd is left unchanged, so the `#` is a token alone and
    // the name is lexed after it.
    if (!name.equals("include") && !name.equals("include_next") && !name.equals("import")) return false;
    // The token covers the `#`, the spaces and the name, e.g. `#  include` in `#  include <a.h>`.
    myEnd = i;
    return true;
  }

  /**
   * True when only spaces and tabs stand between the `#` and the previous line end, or the start
   * of the text.
   */
  private boolean isLineStart() {
    for (int i = myStart - 1; i >= 0; i--) {
      char c = myText.charAt(i);
      if (c == '\n') return true;
      if (c != ' ' && c != '\t') return false;
    }
    return true;
  }

  /**
   * An offset past the end gives false instead of an index error.
   */
  private boolean at(int offset, char c) {
    return offset < myText.length() && myText.charAt(offset) == c;
  }

  private boolean startsWith(@NotNull String s, int offset) {
    if (offset + s.length() > myText.length()) return false;
    for (int i = 0; i < s.length(); i++) {
      if (myText.charAt(offset + i) != s.charAt(i)) return false;
    }
    return true;
  }

  /**
   * Gives -1 when the string does not occur at or after from, including when from is past the end.
   */
  private int indexOf(@NotNull String s, int from) {
    for (int i = from; i + s.length() <= myText.length(); i++) {
      if (startsWith(s, i)) return i;
    }
    return -1;
  }

  /**
   * Digits may not start an identifier, but `$` may.
   */
  private static boolean isIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '$';
  }

  private static boolean isIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }
}
