// Stand-in for the IntelliJ Platform's JBTable: a Swing table that shows its status text while it has no rows.
package com.intellij.ui.table

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
  val emptyText = StatusText(this)
  private var paintBusy = false

  init {
    fillsViewportHeight = true
  }

  /** Whether the table shows that its rows are being loaded. */
  fun setPaintBusy(paintBusy: Boolean) {
    this.paintBusy = paintBusy
    repaint()
  }

  fun setShowColumns(showColumns: Boolean) {
    tableHeader.isVisible = showColumns
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (rowCount > 0) return
    // Busy shows as an ellipsis, not the platform's spinner.
    val text = emptyText.getText() + if (paintBusy) " \u2026" else ""
    g.color = foreground
    g.drawString(text, (width - g.fontMetrics.stringWidth(text)) / 2, g.fontMetrics.height * 2)
  }
}
