// Stand-in for the IntelliJ Platform's ContextHelpLabel: a help icon whose tooltip is the description.
package com.intellij.ui

import com.intellij.ui.components.JBLabel
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class ContextHelpLabel private constructor(description: String) : JBLabel() {
  init {
    icon = HelpIcon
    toolTipText = "<html>$description</html>"
  }

  /**
   * A drawn grey circle with a question mark, where the platform shows its context-help icon.
   */
  private object HelpIcon : Icon {
    override fun getIconWidth(): Int = 14
    override fun getIconHeight(): Int = 14
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color.GRAY
      g.drawOval(x, y, 13, 13)
      g.drawString("?", x + 4, y + 11)
    }
  }

  companion object {
    @JvmStatic
    fun create(description: String): ContextHelpLabel = ContextHelpLabel(description)
  }
}
