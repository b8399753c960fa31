// Stand-in for the IntelliJ Platform's JBList: a Swing list that paints a text while it is empty.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Graphics
import javax.swing.JList
import javax.swing.ListModel

class JBList<E>(model: ListModel<E>) : JList<E>(model) {
  private var emptyText = ""

  fun setEmptyText(text: String) {
    emptyText = text
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (model.size == 0 && emptyText.isNotEmpty()) {
      g.color = Color.GRAY
      g.drawString(emptyText, 6, g.fontMetrics.ascent + 4)
    }
  }
}
