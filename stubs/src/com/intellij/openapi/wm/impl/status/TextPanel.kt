// Stand-in for the IntelliJ Platform's TextPanel: a status-bar component showing one line of text.
package com.intellij.openapi.wm.impl.status

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.UIManager

open class TextPanel : JComponent() {
  var text: String? = null
    set(value) {
      field = value
      revalidate()
      repaint()
    }
  private var alignment = LEFT_ALIGNMENT

  fun setTextAlignment(alignment: Float) {
    this.alignment = alignment
  }

  /** The text the panel is sized for, so that it keeps its width as the text changes. */
  protected open fun getTextForPreferredSize(): String? = text

  override fun getFont(): Font = super.getFont() ?: UIManager.getFont("Label.font")

  override fun getPreferredSize(): Dimension {
    val metrics = getFontMetrics(font)
    val insets = insets
    return Dimension(metrics.stringWidth(getTextForPreferredSize().orEmpty()) + insets.left + insets.right,
                     metrics.height + insets.top + insets.bottom)
  }

  override fun paintComponent(g: Graphics) {
    val text = text ?: return
    g.font = font
    g.color = foreground ?: UIManager.getColor("Label.foreground")
    val metrics = g.fontMetrics
    g.drawString(text, ((width - metrics.stringWidth(text)) * alignment).toInt(), (height + metrics.ascent - metrics.descent) / 2)
  }
}
