package com.jetbrains.cidr.lang.util

import com.intellij.openapi.util.Key

/**
 * User data keys shared by clangd code.
 */
object ClangdCommonUtil {
  /** The warnings (names without `-W`) turned off in a project; the user's `-W` flags for them are left out. */
  @JvmField
  val DISABLED_WARNINGS: Key<List<String>> = Key.create("CLANGD_DISABLED_WARNINGS")
}
