// Stand-in for the IntelliJ Platform's Messages: a read-only text pane showing an HTML message in the label font.
package com.intellij.openapi.ui

import java.awt.Font
import javax.swing.JEditorPane
import javax.swing.JTextPane
import javax.swing.UIManager

object Messages {
  /** Shows [message] in the pane, in [font], or the label font when null. */
  @JvmStatic
  fun configureMessagePaneUi(messageComponent: JTextPane, message: String, font: Font?) {
    messageComponent.contentType = "text/html"
    messageComponent.isEditable = false
    messageComponent.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    messageComponent.font = font ?: UIManager.getFont("Label.font")
    messageComponent.text = message
  }
}
