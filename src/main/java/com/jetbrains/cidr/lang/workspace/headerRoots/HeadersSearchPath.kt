package com.jetbrains.cidr.lang.workspace.headerRoots

/**
 * A directory the compiler searches for included headers, and how it searches it.
 */
data class HeadersSearchPath(val path: String, val kind: Kind) {
  /**
   * ClangSwitchBuilder maps each kind to its own switch prefix.
   */
  enum class Kind { QUOTE, USER, SYSTEM, FRAMEWORK }
}
