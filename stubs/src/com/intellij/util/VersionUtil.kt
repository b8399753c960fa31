// Stand-in for the IntelliJ Platform's VersionUtil: a version read from a text by the first pattern that matches it.
package com.intellij.util

import com.intellij.openapi.util.Version
import java.util.regex.Pattern

object VersionUtil {
  /** The version in the first group of the first matching pattern: up to three numbers, separated by dots. */
  @JvmStatic
  fun parseVersion(versionString: String, vararg patterns: Pattern): Version? {
    for (pattern in patterns) {
      val matcher = pattern.matcher(versionString)
      if (!matcher.matches()) continue
      val parts = matcher.group(1).split('.').map { it.toIntOrNull() ?: return null }
      return Version(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
    return null
  }
}
