// Stand-in for the IntelliJ Platform's JBLabel: a Swing label in a component style (a smaller font for SMALL). Its text
// is not made selectable when copyable.
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel : JLabel {
  @JvmOverloads
  constructor(text: String = "") : super(text)

  constructor(icon: Icon?, horizontalAlignment: Int) : super(icon, horizontalAlignment)

  fun setCopyable(copyable: Boolean) {}

  fun setComponentStyle(style: UIUtil.ComponentStyle) {
    if (style == UIUtil.ComponentStyle.SMALL) font = font.deriveFont(font.size2D - 2)
  }
}
