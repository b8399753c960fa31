// Stand-in for the IntelliJ Platform's StringUtil: the string helpers the plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isHexDigit(char c) {
    return '0' <= c && c <= '9' || 'a' <= c && c <= 'f' || 'A' <= c && c <= 'F';
  }

  public static boolean isOctalDigit(char c) {
    return '0' <= c && c <= '7';
  }

  public static boolean isWhiteSpace(char c) {
    return c == '\n' || c == '\t' || c == ' ';
  }

  public static @NotNull String trimEnd(@NotNull String s, @NotNull String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  /** Unescapes the Java escapes: \n, \t, \b, \r, \f, \', \", \\ and \\uXXXX. */
  public static @NotNull String unescapeStringCharacters(@NotNull String s) {
    return unescape(s, false);
  }

  /** Unescapes the C escapes: those of Java, and \a, \v, \?, octal \ooo and hex \xhh. */
  public static @NotNull String unescapeAnsiStringCharacters(@NotNull String s) {
    return unescape(s, true);
  }

  private static String unescape(String s, boolean ansi) {
    StringBuilder out = new StringBuilder(s.length());
    int l = s.length();
    for (int i = 0; i < l; i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 >= l) {
        out.append(c);
        continue;
      }
      char n = s.charAt(++i);
      switch (n) {
        case 'n' -> out.append('\n');
        case 't' -> out.append('\t');
        case 'b' -> out.append('\b');
        case 'r' -> out.append('\r');
        case 'f' -> out.append('\f');
        case '\'', '"', '\\' -> out.append(n);
        case 'u' -> {
          if (i + 4 < l && isHex(s, i + 1, i + 5)) {
            out.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
            i += 4;
          }
          else {
            out.append('\\').append(n);
          }
        }
        default -> {
          if (ansi && n == 'a') out.append('\u0007');
          else if (ansi && n == 'v') out.append('\u000b');
          else if (ansi && n == '?') out.append('?');
          else if (ansi && n == 'x' && i + 1 < l && isHexDigit(s.charAt(i + 1))) {
            int end = i + 1;
            while (end < l && isHexDigit(s.charAt(end))) end++;
            out.append((char)Integer.parseInt(s.substring(i + 1, end), 16));
            i = end - 1;
          }
          else if (ansi && isOctalDigit(n)) {
            int end = i;
            while (end < l && end < i + 3 && isOctalDigit(s.charAt(end))) end++;
            out.append((char)Integer.parseInt(s.substring(i, end), 8));
            i = end - 1;
          }
          else {
            out.append('\\').append(n);
          }
        }
      }
    }
    return out.toString();
  }

  private static boolean isHex(String s, int from, int to) {
    for (int i = from; i < to; i++) {
      if (!isHexDigit(s.charAt(i))) return false;
    }
    return true;
  }
}
