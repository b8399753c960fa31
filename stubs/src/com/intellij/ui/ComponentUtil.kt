// Stand-in for the IntelliJ Platform's ComponentUtil: Swing component tree helpers.
package com.intellij.ui

import java.awt.Component

object ComponentUtil {
  /** The component or its nearest parent that is a [type]. */
  @JvmStatic
  fun <T> getParentOfType(type: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
