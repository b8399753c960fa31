// Stand-in for the IntelliJ Platform's JBUI: sizes scaled by the user's UI scale (1.0 in the host).
package com.intellij.util.ui

object JBUI {
  @JvmStatic
  fun scale(i: Int): Int = i
}
