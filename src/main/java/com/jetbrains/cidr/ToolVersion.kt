package com.jetbrains.cidr

import java.util.regex.Pattern

/**
 * The version of a tool, as read from its output.
 */
class ToolVersion private constructor(private val version: String) {
  /** The version number, e.g. `14.0.6`. */
  fun toCompactString(): String = version

  override fun toString(): String = version

  companion object {
    /** The version in [text]: the first group of [pattern] if it matches, else the text itself. */
    @JvmStatic
    fun parse(text: String, pattern: Pattern): ToolVersion {
      // The trimmed text must match the whole pattern, and the pattern needs a first group. With
      // `(\d+\.\d+\.\d+)`, " 14.0.6\n" gives `14.0.6`.
      val matcher = pattern.matcher(text.trim())
      return ToolVersion(if (matcher.matches()) matcher.group(1) else text.trim())
    }
  }
}
