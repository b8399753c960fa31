/*
 * Wraps a mutable string map so that writing a key named PATH in any letter case can merge the new
 * value with the old one through addPath, using the given separator and policy. All other keys,
 * and any read, go straight to the delegate.
 */
package com.jetbrains.cidr.toolchains

import java.util.Locale
import kotlin.jvm.JvmOverloads

internal class PathEnvVariableCombiningMap @JvmOverloads constructor(
  private val delegate: MutableMap<String, String>,
  private val separator: Char,
  private val pathPolicy: PathPolicy = PathPolicy.PREPEND
) : MutableMap<String, String> by delegate {

  companion object {
    const val PATH: String = "PATH"
  }

  override fun put(key: String, value: String): String? {
    // The key is upper-cased with Locale.ROOT, so "Path" also enters here. A first write has no
    // old value, so it is stored unmerged and null is returned.
    return if (key.uppercase(Locale.ROOT) == PATH) {
      delegate.put(key, value)?.let { oldValue ->
        if (value == delegate[PATH]) {
          delegate.put(key, addPath(oldValue, value, separator, pathPolicy))
        }
        else oldValue
      }
    }
    else delegate.put(key, value)
  }

  override fun putAll(from: Map<out String, String>) {
    for ((key, value) in from) {
      // Each entry goes through put, so bulk writes get the same PATH merging.
      put(key, value)
    }
  }
}
