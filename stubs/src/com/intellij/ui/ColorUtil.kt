// Stand-in for the IntelliJ Platform's ColorUtil: a colour as HTML writes it.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  @JvmStatic
  fun toHtmlColor(color: Color): String = "#%02x%02x%02x".format(color.red, color.green, color.blue)
}
