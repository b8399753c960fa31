// Stand-in for the IntelliJ Platform's speed search: typing on a focused tree or table selects the first element whose
// text matches what was typed; Backspace takes a character back, and any other key starts a new search.
package com.intellij.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

open class SpeedSearchComparator(private val shouldMatchFromTheBeginning: Boolean) {
  /**
   * A plain case-insensitive prefix or substring test; the platform's comparator also matches by
   * word and camel-hump parts.
   */
  fun matches(pattern: String, text: String): Boolean =
    if (shouldMatchFromTheBeginning) text.startsWith(pattern, ignoreCase = true) else text.contains(pattern, ignoreCase = true)
}

abstract class SpeedSearchBase<C : JComponent>(protected val component: C) {
  private var comparator = SpeedSearchComparator(true)
  private var pattern = ""

  /**
   * No popup shows the typed pattern here, unlike the platform's speed search, which displays it
   * over the component.
   */
  init {
    component.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        if (e.isControlDown || e.isAltDown || !isPatternChar(e.keyChar)) return
        pattern += e.keyChar
        e.consume()
        elements().firstOrNull { comparator.matches(pattern, text(it)) }?.let { select(it) }
      }

      override fun keyPressed(e: KeyEvent) {
        when {
          e.keyCode == KeyEvent.VK_BACK_SPACE && pattern.isNotEmpty() -> { pattern = pattern.dropLast(1); e.consume() }
          e.keyCode !in setOf(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT) && !isPatternChar(e.keyChar) -> pattern = ""
        }
      }
    })
  }

  private fun isPatternChar(c: Char) = c.isLetterOrDigit() || c in "-_.:/*"

  fun setComparator(comparator: SpeedSearchComparator) {
    this.comparator = comparator
  }

  protected abstract fun elements(): List<Any>
  protected abstract fun text(element: Any): String
  protected abstract fun select(element: Any)
}

class TreeSpeedSearch private constructor(tree: JTree, private val canExpand: Boolean, private val converter: Function<TreePath, String>) :
  SpeedSearchBase<JTree>(tree) {
  override fun elements(): List<Any> =
    if (!canExpand) (0 until component.rowCount).map { component.getPathForRow(it) }
    else (component.model.root as DefaultMutableTreeNode).preorderEnumeration().toList().drop(if (component.isRootVisible) 0 else 1)
      .map { TreePath((it as DefaultMutableTreeNode).path) }

  override fun text(element: Any): String = converter.apply(element as TreePath)

  override fun select(element: Any) {
    component.selectionPath = element as TreePath
    component.scrollPathToVisible(element)
  }

  companion object {
    @JvmStatic
    fun installOn(tree: JTree, canExpand: Boolean, converter: Function<TreePath, String>): TreeSpeedSearch = TreeSpeedSearch(tree, canExpand, converter)
  }
}

/** Matches a row by the text of any of its cells. */
class TableSpeedSearch private constructor(table: JTable) : SpeedSearchBase<JTable>(table) {
  init {
    table.putClientProperty("JTable.autoStartsEdit", false)
  }

  override fun elements(): List<Any> = (0 until component.rowCount).flatMap { row -> (0 until component.columnCount).map { row to it } }

  override fun text(element: Any): String = (element as Pair<*, *>).let { component.getValueAt(it.first as Int, it.second as Int)?.toString() ?: "" }

  override fun select(element: Any) {
    val (row, column) = element as Pair<*, *>
    component.changeSelection(row as Int, column as Int, false, false)
  }

  companion object {
    @JvmStatic
    fun installOn(table: JTable): TableSpeedSearch = TableSpeedSearch(table)
  }
}
