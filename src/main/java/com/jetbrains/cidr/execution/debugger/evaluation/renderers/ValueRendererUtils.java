package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings;

import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValueRendererUtils {

  public static boolean isQuotedString(@NotNull String s) {
    return isBeginQuotedString(s) && s.charAt(s.length() - 1) == '"';
  }

  /**
   * Skips at most one mark, and only 0xFE followed by a known letter; a lone 0xFE is kept.
   */
  private static int skipMark(@NotNull String text, int l, int i) {
    // skip marks
    if (i + 2 <= l && text.charAt(i) == 0xFE) {
      char ch = text.charAt(i + 1);
      if (ch == 'S' || ch == 'K' || ch == 'N' || ch == 'C' || ch == 'V' || ch == 'E') {
        i += 2;
      }
    }
    return i;
  }

  /**
   * Accepts an optional mark, an optional hex address followed by a space, an optional L/U/u
   * prefix and an opening quote that has at least one character after it, e.g. 0x1000 "abc".
   */
  public static boolean isBeginQuotedString(@NotNull String s) {
    int l = s.length();
    if (l <= 1) return false;
    int i = 0;
    // skip marks
    i = skipMark(s, l, i);
    // skip hex address prefix followed by a space
    if ((i + 1) < l && s.charAt(i) == '0' && s.charAt(i + 1) == 'x') {
      i+=2;
      while (i < l && StringUtil.isHexDigit(s.charAt(i))) {
        ++i;
      }
      // skip marks
      i = skipMark(s, l, i);
      if (i >= l || s.charAt(i) != ' ') return false;
      ++i;
    }
    // skip marks
    i = skipMark(s, l, i);
    // skip prefix L/u/U
    if (i < l && (s.charAt(i) == 'L' || s.charAt(i) == 'U' || s.charAt(i) == 'u')) {
      ++i;
    }
    if (i + 1 < l && s.charAt(i) == '"') return true;
    return false;
  }

  @NotNull
  public static String getRawString(@NotNull String s) {
    int l = s.length();
    if (l >= 2) {
      int i = 0;
      // skip hex address prefix followed by a space
      if (s.charAt(i) == '0' && s.charAt(i + 1) == 'x') {
        i += 2;
        while (i < s.length() && StringUtil.isHexDigit(s.charAt(i))) {
          ++i;
        }
        // The address must be followed by a space and at least one more character.
        if (i + 1 >= l || s.charAt(i) != ' ') {
          return StringUtil.unescapeStringCharacters(s);
        }
        ++i;
      }
      char ch = s.charAt(i);
      // handle prefix
      if (ch == '"') {
        ++i;
      }
      else if (i + 2 < l && (ch == 'L' || ch == 'U' || ch == 'u') && s.charAt(i + 1) == '"') {
        i += 2;
      }
      else {
        return StringUtil.unescapeStringCharacters(s);
      }
      if (s.endsWith("\"")) {
        // truncate the closing "
        s = s.substring(i, l - 1);
      }
      else if (s.endsWith("\u2026")) {
        ch = s.charAt(l - 2);
        if (ch == '"') {
          // truncate " and the ellipsis (1 symbol)
          s = s.substring(i, l - 2);
        }
        else {
          // truncate the ellipsis (1 symbol)
          s = s.substring(i, l - 1);
        }
      }
      else if (s.endsWith("...")) {
        // Too short to hold the prefix and "...", so the text is kept whole.
        if (l >= i + 4) {
          ch = s.charAt(l - 4);
          if (ch == '"') {
            // truncate " and the ellipsis (3 symbols)
            s = s.substring(i, l - 4);
          }
          else {
            // truncate the ellipsis (3 symbols)
            s = s.substring(i, l - 3);
          }
        }
      }
    }
    return StringUtil.unescapeStringCharacters(s);
  }

  @NotNull
  public static String extractString(@NotNull String formattedText) {
    StringBuilder ret = new StringBuilder();
    int l = formattedText.length();
    int i = 0;
    while (true) {
      //skip marks 
      i = skipMark(formattedText, l, i);
      if (i >= l) break;
      char ch = formattedText.charAt(i);
      ret.append(ch);
      ++i;
    }
    return ret.toString();
  }

  /**
   * This function shortens template type, like:
   * std::vector<std::basic_string<char>>
   * std::vector<std::basic_string>
   */
  @NotNull
  public static String shortenTemplateType(@NotNull String type) {
    return shortenTemplateType(type, 1);
  }

  /**
   * This function shortens template type with specified recursion level, like:
   * std::vector<std::basic_string<char>>
   * std::vector<std::basic_string>
   */
  @NotNull
  public static String shortenTemplateType(@NotNull String type, int templateTypeReduceLevel) {
    StringBuilder ret = new StringBuilder();
    int templateType = 0;
    int l = type.length();
    for (int i = 0; i < l; ++i) {
      char ch = type.charAt(i);
      if (ch == '<') ++templateType;
      // Characters nested deeper than the level are dropped; with level 1,
      // std::vector<std::basic_string<char>> becomes std::vector<std::basic_string>.
      if (templateType <= templateTypeReduceLevel) {
        int pos = ret.length();
        // omit extra last spaces
        if (ch == '>' && pos > 2 && ret.charAt(pos - 1) == ' ' && ret.charAt(pos - 2) != '>') {
          ret.setLength(pos - 1);
        }
        ret.append(ch);
      }
      if (ch == '>') --templateType;
    }
    // Unbalanced brackets give back the input unchanged.
    return templateType == 0 ? ret.toString() : type;
  }

  @Nullable
  public static String extractRichValueStringContent(@NotNull String richValue) {
    int i = 0;
    String stringContent = null;
    // Accepts only whitespace, C tokens and exactly one S token; a second S token or any other
    // text gives null.
    while (i < richValue.length()) {
      char c = richValue.charAt(i);
      if (c == (char)0xFE) {
        RichValueToken markedSubstring = readRichValueToken(richValue, i);
        if (markedSubstring == null) {
          // Bad rich value
          return null;
        }

        if (markedSubstring.tokenType == 'C') {
          i = markedSubstring.endIndex;
        }
        else if (markedSubstring.tokenType == 'S' && stringContent == null) {
          String stringText = markedSubstring.tokenContent;
          // The S content must start with a quote once an L/U/u/u8 prefix is removed; the closing
          // quote is optional.
          stringText = trimStringPrefix(stringText);
          if (!stringText.startsWith("\"")) {
            // Bad rich value
            return null;
          }
          stringText = stringText.substring(1);
          stringText = StringUtil.trimEnd(stringText, "\"");
          stringContent = stringText;
          i = markedSubstring.endIndex;
        }
        else {
          // This is not a string value rich value
          return null;
        }
      }
      else if (StringUtil.isWhiteSpace(c)) {
        i++;
      }
      else {
        // This is not a string value rich value
        return null;
      }
    }
    return stringContent;
  }

  @NotNull
  public static String trimStringPrefix(@NotNull String s) {
    if (s.isEmpty()) return s;
    char ch = s.charAt(0);
    // u8 is checked before u so that both prefix characters are removed.
    if (ch == 'L' || ch == 'U') {
      return s.substring(1);
    }
    if (ch == 'u') {
      if (s.length() > 1 && s.charAt(1) == '8') {
        return s.substring(2);
      }
      return s.substring(1);
    }
    return s;
  }

  public static int getQuoteCount(@NotNull String s) {
    int result = 0;
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '"') {
        result++;
      }
      else if (c == '\\') {
        i++;
      }
      i++;
    }
    return result;
  }

  @NotNull
  public static String unescapeForRichString(@NotNull String s) {
    return StringUtil.unescapeAnsiStringCharacters(s);
  }

  public static class RichValueToken {
    public final int startIndex;
    /**
     * The index of the first character after the token
     */
    public final int endIndex;
    public final char tokenType;
    public final String tokenContent;

    public RichValueToken(int startIndex, int endIndex, char tokenType, String tokenContent) {
      this.startIndex = startIndex;
      this.endIndex = endIndex;
      this.tokenType = tokenType;
      this.tokenContent = tokenContent;
    }
  }

  /**
   * Reads a rich value token starting at the given mark index.
   *
   * @return RichValueToken or null if no valid token starts there
   */
  @Nullable
  public static RichValueToken readRichValueToken(@NotNull String richValue, int startMarkIndex) {
    // A token is a 0xFE mark, a type letter, the content and a closing 0xFE 'E' mark; for example
    // <FE>N42<FE>E gives type N, content "42" and endIndex 6.
    if (richValue.charAt(startMarkIndex) != (char)0xFE) {
      return null;
    }
    if (startMarkIndex + 1 > richValue.length() - 1) {
      // Broken rich value: 0xfe and some symbol should exist
      return null;
    }
    char tokenType = richValue.charAt(startMarkIndex + 1);
    // 'E' only closes a token, so it is rejected as a type here even though skipMark accepts it.
    if (tokenType != 'S' &&
        tokenType != 'K' &&
        tokenType != 'N' &&
        tokenType != 'C' &&
        tokenType != 'V') {
      // Actually should not be this value
      return null;
    }
    int index = startMarkIndex + 2;
    StringBuilder buffer = new StringBuilder();
    int markIndex;
    while (true) {
      markIndex = richValue.indexOf(0xFE, index);
      if (markIndex >= 0) {
        if (markIndex + 1 > richValue.length() - 1) {
          // Broken rich value
          return null;
        }
        buffer.append(richValue, index, markIndex);
        // Inside content a doubled 0xFE stands for one literal 0xFE; any other 0xFE must start the
        // end mark.
        if (richValue.charAt(markIndex + 1) != (char)0xFE) {
          break;
        }
        buffer.append((char)0xFE);
        index = markIndex + 2;
      }
      else {
        // Broken rich value: marker not found
        return null;
      }
    }
    // markIndex is the index of a mark that is not followed by another 0xFE
    if (richValue.charAt(markIndex + 1) != 'E') {
      // Broken rich value: invalid end marker
      return null;
    }

    int endIndex = markIndex + 2;
    // Now endIndex points right after the end marker
    return new RichValueToken(startMarkIndex, endIndex, tokenType, buffer.toString());
  }

  /**
   * Tries every index; readRichValueToken returns null at any position that is not a mark.
   */
  public static boolean containsRichValueToken(@NotNull String str) {
    for (int i = 0; i < str.length(); i++) {
      if (readRichValueToken(str, i) != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * This method extracts a number in decimal format from a rich value, according to the debugger's
   * hex formatting settings. Depending on them, the value is read as a decimal number, as a hex number,
   * or as a decimal number followed by the same number in bracketed hex format.
   * An optional character part may follow the number.
   *
   * @return recognized number as string or null
   */
  @Nullable
  public static String extractRichValueNumber(@Nullable String richValue) {
    // The debugger's global settings decide which of the three formats is expected.
    boolean globalHexEnabled = CidrDebuggerSettings.getInstance().isHexFormattingEnabled();
    boolean globalDecEnabled = CidrDebuggerSettings.getInstance().isHexAsSecondaryFormattingEnabled();
    return extractRichValueNumber(richValue, globalHexEnabled, globalDecEnabled);
  }

  @Nullable
  public static String extractRichValueNumber(@Nullable String richValue, boolean globalHexEnabled, boolean globalDecEnabled) {
    if (richValue == null) return null;
    RichValueLexer richValueLexer = new RichValueLexer(richValue);
    // If only one format is shown, the value must be in that format

    if (!globalHexEnabled) {
      String intVal = richValueLexer.readDecimal();
      if (intVal == null) return null;
      richValueLexer.readCharPart();
      return richValueLexer.isDone() ? intVal : null;
    }
    if (!globalDecEnabled) {
      String intVal = richValueLexer.readHexAsDecimal();
      if (intVal == null) return null;
      richValueLexer.readCharPart();
      return richValueLexer.isDone() ? intVal : null;
    }
    // With both formats shown, the decimal must be followed by the same number in brackets, e.g.
    // <FE>N255<FE>E [<FE>N0xff<FE>E] gives "255"; a missing or different hex part rejects the
    // value.
    String interpretedAsDec = richValueLexer.readDecimal();
    if (interpretedAsDec == null) return null;
    String interpretedAsHex = richValueLexer.readBracketedHexAsDecimal();
    if (!Objects.equals(interpretedAsDec, interpretedAsHex)) return null;
    richValueLexer.readCharPart();
    return richValueLexer.isDone() ? interpretedAsDec : null;
  }

  private static class RichValueLexer {
    private final String myRichValue;
    private int myIndex = 0;

    RichValueLexer(@NotNull String richValue) {
      myRichValue = richValue;
    }

    boolean isDone() {
      skipSpaces();
      return myIndex == myRichValue.length();
    }

    private void skipSpaces() {
      while (myIndex < myRichValue.length() && Character.isWhitespace(myRichValue.charAt(myIndex))) {
        ++myIndex;
      }
    }

    private boolean readPlainChar(char chr) {
      if (myIndex < myRichValue.length() && myRichValue.charAt(myIndex) == chr) {
        ++myIndex;
        return true;
      }
      return false;
    }

    @Nullable
    private RichValueToken getToken() {
      return myIndex < myRichValue.length() ? readRichValueToken(myRichValue, myIndex) : null;
    }

    @Nullable
    String readDecimal() {
      skipSpaces();
      RichValueToken token = getToken();
      if (token == null || token.tokenType != 'N') return null;
      String intValue = token.tokenContent;
      try {
        new BigInteger(intValue); // check
        // The index advances only when the content parses, and the text is returned as it stands,
        // not normalized.
        myIndex = token.endIndex;
        return intValue;
      }
      catch (NumberFormatException ignored) {
      }
      return null;
    }

    @Nullable
    String readHexAsDecimal() {
      skipSpaces();
      RichValueToken token = getToken();
      if (token == null || token.tokenType != 'N') return null;
      String hex = trimHexPrefix(token.tokenContent);
      try {
        BigInteger bigIntValue = new BigInteger(hex, 16);
        myIndex = token.endIndex;
        return bigIntValue.toString(10);
      }
      catch (NumberFormatException ignored) {
      }
      return null;
    }

    @NotNull
    private static String trimHexPrefix(String s) {
      return (s.charAt(0) == '0' &&
              s.length() > 1 &&
              Character.toLowerCase(s.charAt(1)) == 'x') ? s.substring(2) : s;
    }

    @Nullable
    String readBracketedHexAsDecimal() {
      skipSpaces();
      // On any failure the lexer is rewound to before the '[', so a partial match consumes
      // nothing.
      int start = myIndex;
      if (!readPlainChar('[')) {
        myIndex = start;
        return null;
      }
      String num = readHexAsDecimal();
      if (num == null) {
        myIndex = start;
        return null;
      }
      if (!readPlainChar(']')) {
        myIndex = start;
        return null;
      }
      return num;
    }

    void readCharPart() {
      skipSpaces();
      RichValueToken token = getToken();
      if (token != null && token.tokenType == 'S') {
        String s = trimStringPrefix(token.tokenContent);
        // Only a quoted character like 'a' is consumed; anything else is left for isDone to
        // reject.
        if (s.length() > 2 && s.startsWith("'") && s.endsWith("'")) {
          myIndex = token.endIndex;
        }
      }
    }
  }
}
