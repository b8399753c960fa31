// Stand-in for the IntelliJ Platform's PathUtilRt: the parts of a path string.
package com.intellij.util

object PathUtilRt {
  /** The last part of the path, after its last `/` or `\`. */
  @JvmStatic
  fun getFileName(path: String): String = path.trimEnd('/', '\\').let { it.substring(maxOf(it.lastIndexOf('/'), it.lastIndexOf('\\')) + 1) }
}
