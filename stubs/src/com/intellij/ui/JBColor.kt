// Stand-in for the IntelliJ Platform's JBColor and Gray: colours of the light theme, the host's only one.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(regular: Color, dark: Color) : Color(regular.rgb, true) {
  companion object {
    /** The Look and Feel's colour of that name, else the default. */
    @JvmStatic
    fun namedColor(name: String, default: Color): Color = UIManager.getColor(name) ?: default
  }
}

class Gray private constructor(level: Int) : Color(level, level, level) {
  companion object {
    @JvmField val _110 = Gray(110)
    @JvmField val _185 = Gray(185)
  }
}
