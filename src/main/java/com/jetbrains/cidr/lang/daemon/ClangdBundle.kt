/*
 * Resolves clangd's user-visible messages: message looks up a key in the messages.ClangdBundle
 * properties and fills in its parameters.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.ClangdBundle"

object ClangdBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
