// Stand-in for the IntelliJ Platform's UIUtil: the Look and Feel's colours.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object UIUtil {
  @JvmStatic
  fun getPanelBackground(): Color = UIManager.getColor("Panel.background")
}
