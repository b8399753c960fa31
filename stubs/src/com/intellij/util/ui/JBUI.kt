// Stand-in for the IntelliJ Platform's JBUI: sizes scaled by the user's UI scale (1.0 in the host), and the theme's borders.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  @JvmStatic
  fun scale(i: Int): Int = i

  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic
        fun border(): Border = BorderFactory.createEmptyBorder(0, 6, 0, 6)
      }
    }
  }
  @JvmStatic
  fun size(width: Int, height: Int): java.awt.Dimension = java.awt.Dimension(scale(width), scale(height))
}
