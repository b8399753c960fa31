// Stand-in for the IntelliJ Platform's JBLabel: a Swing label in a component style (a smaller font for SMALL).
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel : JLabel {
  @JvmOverloads
  constructor(text: String = "") : super(text)

  constructor(icon: Icon?, horizontalAlignment: Int) : super(icon, horizontalAlignment)

  fun setComponentStyle(style: UIUtil.ComponentStyle) {
    if (style == UIUtil.ComponentStyle.SMALL) font = font.deriveFont(font.size2D - 2)
  }
}
