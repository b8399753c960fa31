// Stand-in for the IntelliJ Platform's StringUtil: the string helpers the plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

  public static @NotNull String notNullize(@Nullable String s) {
    return s != null ? s : "";
  }

  /** Cuts the text to at most maxLength characters, with an ellipsis before its last suffixLength characters. */
  public static @NotNull String shortenTextWithEllipsis(@NotNull String text, int maxLength, int suffixLength) {
    if (text.length() <= maxLength) return text;
    int prefixLength = maxLength - suffixLength - 1;
    return text.substring(0, Math.max(0, prefixLength)) + "\u2026" + text.substring(text.length() - suffixLength);
  }

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNotEmpty(@Nullable String s) {
    return !isEmpty(s);
  }

  public static boolean isEmptyOrSpaces(@Nullable String s) {
    return s == null || s.trim().isEmpty();
  }

  public static @Nullable String trim(@Nullable String s) {
    return s == null ? null : s.trim();
  }

  public static boolean equals(@Nullable String a, @Nullable String b) {
    return Objects.equals(a, b);
  }

  public static boolean startsWith(@NotNull CharSequence text, @NotNull CharSequence prefix) {
    return startsWith(text, 0, prefix);
  }

  public static boolean startsWith(@NotNull CharSequence text, int startIndex, @NotNull CharSequence prefix) {
    int length = prefix.length();
    if (startIndex < 0 || startIndex + length > text.length()) return false;
    for (int i = 0; i < length; i++) {
      if (text.charAt(startIndex + i) != prefix.charAt(i)) return false;
    }
    return true;
  }

  /** Splits at each separator, leaving out empty parts. */
  public static @NotNull List<String> split(@NotNull String s, @NotNull String separator) {
    List<String> result = new ArrayList<>();
    int pos = 0;
    while (pos <= s.length()) {
      int next = separator.isEmpty() ? -1 : s.indexOf(separator, pos);
      if (next < 0) next = s.length();
      if (next > pos) result.add(s.substring(pos, next));
      pos = next + Math.max(separator.length(), 1);
    }
    return result;
  }

  /** Splits at each separator; each part keeps its separator unless {@code excludeSeparator}, and empty parts are left out if asked. */
  public static @NotNull List<String> split(@NotNull String s, @NotNull String separator, boolean excludeSeparator,
                                            boolean excludeEmptyStrings) {
    List<String> result = new ArrayList<>();
    int pos = 0;
    while (pos < s.length()) {
      int next = separator.isEmpty() ? -1 : s.indexOf(separator, pos);
      int end = next < 0 ? s.length() : next + (excludeSeparator ? 0 : separator.length());
      String part = s.substring(pos, end);
      if (!excludeEmptyStrings || !part.isEmpty()) result.add(part);
      pos = next < 0 ? s.length() : next + separator.length();
    }
    return result;
  }

  public static String @NotNull [] splitByLines(@NotNull String s) {
    return split(s.replace("\r\n", "\n").replace('\r', '\n'), "\n").toArray(new String[0]);
  }

  public static @NotNull String join(@NotNull Iterable<?> items, @NotNull String separator) {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (Object item : items) {
      if (!first) result.append(separator);
      result.append(item);
      first = false;
    }
    return result.toString();
  }

  /** The parts of the string between the separator characters, without empty ones. */
  public static @NotNull List<String> tokenize(@NotNull String s, @NotNull String separators) {
    List<String> result = new ArrayList<>();
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(s, separators);
    while (tokenizer.hasMoreTokens()) result.add(tokenizer.nextToken());
    return result;
  }
}
