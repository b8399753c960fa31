// Stand-in for the IntelliJ Platform's JBLabel: a Swing label in a component style (a smaller font for SMALL). Its text
// is not made selectable when copyable.
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import javax.swing.JLabel

open class JBLabel @JvmOverloads constructor(text: String = "") : JLabel(text) {
  fun setCopyable(copyable: Boolean) {}

  fun setComponentStyle(style: UIUtil.ComponentStyle) {
    if (style == UIUtil.ComponentStyle.SMALL) font = font.deriveFont(font.size2D - 2)
  }
}
