// Stand-in for the IntelliJ Platform's AddEditRemovePanel: a table of items under a toolbar that adds, edits, removes
// and moves them; the subclass makes, edits and lets go of the items. The panel works on the list it is given, not on a
// copy. InplaceAddEditRemovePanel edits the items in the table.
package com.intellij.ui

import com.intellij.ui.table.JBTable
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.Collections
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel

abstract class AddEditRemovePanel<T>(private val model: TableModel<T>, data: MutableList<T>) : JPanel(BorderLayout()) {
  abstract class TableModel<T> {
    abstract fun getColumnCount(): Int
    abstract fun getColumnName(columnIndex: Int): String?
    abstract fun getField(o: T, columnIndex: Int): Any?
    open fun setValue(aValue: Any?, data: T, columnIndex: Int) {}
    open fun isEditable(column: Int): Boolean = false
  }

  private var items = data
  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount(): Int = items.size
    override fun getColumnCount(): Int = model.getColumnCount()
    override fun getColumnName(column: Int): String? = model.getColumnName(column)
    override fun getValueAt(row: Int, column: Int): Any? = model.getField(items[row], column)
    override fun isCellEditable(row: Int, column: Int): Boolean = model.isEditable(column)
    override fun setValueAt(value: Any?, row: Int, column: Int) {
      model.setValue(value, items[row], column)
      fireTableRowsUpdated(row, row)
    }
  }
  private val table = JBTable(tableModel)

  init {
    add(createToolbarDecorator().createPanel(), BorderLayout.CENTER)
  }

  fun getTable(): JBTable = table

  fun getEmptyText(): StatusText = table.emptyText

  fun getData(): List<T> = items

  fun setData(data: MutableList<T>) {
    items = data
    tableModel.fireTableDataChanged()
  }

  protected abstract fun addItem(): T?

  protected abstract fun removeItem(o: T): Boolean

  protected abstract fun editItem(o: T): T?

  open fun isUpDownSupported(): Boolean = false

  protected open fun doAdd() {
    val item = addItem() ?: return
    items.add(item)
    tableModel.fireTableRowsInserted(items.size - 1, items.size - 1)
    table.changeSelection(items.size - 1, 0, false, false)
  }

  protected open fun doEdit() {
    val row = table.selectedRow.takeIf { it >= 0 } ?: return
    val edited = editItem(items[row]) ?: return
    items[row] = edited
    tableModel.fireTableRowsUpdated(row, row)
  }

  protected open fun doRemove() {
    table.cellEditor?.cancelCellEditing()
    for (row in table.selectedRows.sortedDescending()) {
      if (removeItem(items[row])) items.removeAt(row)
    }
    tableModel.fireTableDataChanged()
  }

  private fun move(delta: Int) {
    val row = table.selectedRow
    if (row + delta !in items.indices) return
    Collections.swap(items, row, row + delta)
    tableModel.fireTableDataChanged()
    table.changeSelection(row + delta, 0, false, false)
  }

  protected open fun createToolbarDecorator(): ToolbarDecorator {
    val decorator = ToolbarDecorator.createDecorator(table)
      .setAddAction { doAdd() }
      .setRemoveAction { doRemove() }
      .setEditAction { doEdit() }
    if (isUpDownSupported()) decorator.setMoveUpAction { move(-1) }.setMoveDownAction { move(1) }
    return decorator
  }
}

abstract class InplaceAddEditRemovePanel<T>(model: TableModel<T>, data: MutableList<T>) : AddEditRemovePanel<T>(model, data) {
  /** Adds the item, then edits its first cell in the table. */
  override fun doAdd() {
    super.doAdd()
    getTable().editCellAt(getTable().selectedRow, 0)
  }

  /** Edits the selected cell in the table; the item stays the same one. */
  override fun editItem(o: T): T? {
    getTable().editCellAt(getTable().selectedRow, maxOf(getTable().selectedColumn, 0))
    return null
  }
}
