package com.jetbrains.cidr.lang

import com.intellij.openapi.util.Key

/**
 * Holds only the project key below; it is not a Language.
 */
object OCLanguage {
  /** Set on a project: whether its C/C++ support is turned off. */
  @JvmField
  val LANGUAGE_SUPPORT_DISABLED: Key<Boolean> = Key.create("OC_LANGUAGE_SUPPORT_DISABLED")
}
