// Stand-in for the IntelliJ Platform's JBUI: sizes scaled by the user's UI scale (1.0 in the host).
package com.intellij.util.ui

object JBUI {
  @JvmStatic
  fun scale(i: Int): Int = i

  @JvmStatic
  fun size(width: Int, height: Int): java.awt.Dimension = java.awt.Dimension(scale(width), scale(height))
}
