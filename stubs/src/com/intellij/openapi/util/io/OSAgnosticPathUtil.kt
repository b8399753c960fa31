// Stand-in for the IntelliJ Platform's OSAgnosticPathUtil: paths of Unix and Windows alike, whatever the host.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
  /** Whether the path starts with a drive such as `C:`. */
  @JvmStatic
  fun startsWithWindowsDrive(path: String): Boolean = path.length >= 2 && path[0].isLetter() && path[1] == ':'

  /** A Unix root, a Windows drive with its separator, or a UNC path. */
  @JvmStatic
  fun isAbsolute(path: String): Boolean =
    path.startsWith("/") || path.startsWith("\\\\") || (startsWithWindowsDrive(path) && path.length > 2 && (path[2] == '/' || path[2] == '\\'))
}
