// Stand-in for the IntelliJ Platform's coloured text components: a label whose text is appended in fragments, each
// fragment with its font style and colour (the host shows the last fragment's), and the table cell renderer built on it.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Font
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, null)
  }
}

open class SimpleColoredComponent : JLabel() {
  private val fragments = StringBuilder()

  fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

  fun append(fragment: String, attributes: SimpleTextAttributes) {
    fragments.append(fragment)
    text = fragments.toString()
    font = font.deriveFont(attributes.style)
    attributes.fgColor?.let { foreground = it }
  }

  open fun clear() {
    fragments.setLength(0)
    text = ""
  }
}

abstract class ColoredTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
  protected abstract fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int)

  override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    clear()
    isOpaque = true
    font = table.font
    foreground = if (selected) table.selectionForeground else table.foreground
    background = if (selected) table.selectionBackground else table.background
    customizeCellRenderer(table, value, selected, hasFocus, row, column)
    return this
  }
}
