// Stand-in for the IntelliJ Platform's ToolbarDecorator: a list, table or tree in a scroll pane beside a toolbar with add,
// remove, edit and move buttons and extra actions. The buttons that act on the selection wait for one, and an updater
// can turn a button off for the current selection.
package com.intellij.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JToolBar
import javax.swing.JTree

fun interface AnActionButtonUpdater {
  fun isEnabled(e: AnActionEvent): Boolean
}

class ToolbarDecorator private constructor(private val component: JComponent) {
  private class Button(val text: String, val tooltip: String, val onSelection: Boolean, val updater: AnActionButtonUpdater?,
                       val perform: () -> Unit)

  private var addAction: (() -> Unit)? = null
  private var removeAction: (() -> Unit)? = null
  private var editAction: (() -> Unit)? = null
  private var moveUpAction: (() -> Unit)? = null
  private var moveDownAction: (() -> Unit)? = null
  private var removeUpdater: AnActionButtonUpdater? = null
  private var editUpdater: AnActionButtonUpdater? = null
  private val extraActions = ArrayList<AnAction>()
  private var position = ActionToolbarPosition.TOP
  private var preferredSize: Dimension? = null

  fun setAddAction(action: () -> Unit): ToolbarDecorator = apply { addAction = action }

  fun setRemoveAction(action: () -> Unit): ToolbarDecorator = apply { removeAction = action }

  fun setEditAction(action: () -> Unit): ToolbarDecorator = apply { editAction = action }

  fun setMoveUpAction(action: () -> Unit): ToolbarDecorator = apply { moveUpAction = action }

  fun setMoveDownAction(action: () -> Unit): ToolbarDecorator = apply { moveDownAction = action }

  fun setRemoveActionUpdater(updater: AnActionButtonUpdater): ToolbarDecorator = apply { removeUpdater = updater }

  fun setEditActionUpdater(updater: AnActionButtonUpdater): ToolbarDecorator = apply { editUpdater = updater }

  fun addExtraAction(action: AnAction): ToolbarDecorator = apply { extraActions.add(action) }

  fun setToolbarPosition(position: ActionToolbarPosition): ToolbarDecorator = apply { this.position = position }

  fun setPreferredSize(size: Dimension): ToolbarDecorator = apply { preferredSize = size }

  private fun hasSelection(): Boolean = when (component) {
    is JList<*> -> component.selectedIndex >= 0
    is JTable -> component.selectedRow >= 0
    is JTree -> component.selectionCount > 0
    else -> true
  }

  fun createPanel(): JPanel {
    val vertical = position == ActionToolbarPosition.LEFT || position == ActionToolbarPosition.RIGHT
    val toolbar = JToolBar(if (vertical) JToolBar.VERTICAL else JToolBar.HORIZONTAL).apply { isFloatable = false }
    // Each button shows a text glyph, or an extra action's text, where the platform's toolbar
    // shows icons.
    val buttons = listOfNotNull(
      addAction?.let { Button("+", "Add", false, null, it) },
      removeAction?.let { Button("\u2212", "Remove", true, removeUpdater, it) },
      editAction?.let { Button("\u270e", "Edit", true, editUpdater, it) },
      moveUpAction?.let { Button("\u2191", "Up", true, null, it) },
      moveDownAction?.let { Button("\u2193", "Down", true, null, it) },
    ) + extraActions.map { action ->
      val text = action.templatePresentation.text ?: ""
      // Extra actions are never updated or turned off here; the platform's toolbar calls each
      // action's update and follows its presentation.
      Button(text, text, false, null) { action.actionPerformed(AnActionEvent.createEvent(action, DataManager.getInstance().getDataContext(component))) }
    }
    val swingButtons = buttons.map { button ->
      JButton(button.text).apply {
        toolTipText = button.tooltip
        isFocusable = false
        addActionListener { if (isEnabled(button)) button.perform() }
      }
    }
    swingButtons.forEach { toolbar.add(it) }
    val refresh = { buttons.forEachIndexed { i, button -> swingButtons[i].isEnabled = isEnabled(button) } }
    when (component) {
      is JList<*> -> component.addListSelectionListener { refresh() }
      is JTable -> component.selectionModel.addListSelectionListener { refresh() }
      is JTree -> component.addTreeSelectionListener { refresh() }
    }
    refresh()
    val scrollPane = JScrollPane(component)
    preferredSize?.let { scrollPane.preferredSize = it }
    return JPanel(BorderLayout()).apply {
      add(toolbar, when (position) {
        ActionToolbarPosition.TOP -> BorderLayout.NORTH
        ActionToolbarPosition.BOTTOM -> BorderLayout.SOUTH
        ActionToolbarPosition.LEFT -> BorderLayout.WEST
        ActionToolbarPosition.RIGHT -> BorderLayout.EAST
      })
      add(scrollPane, BorderLayout.CENTER)
    }
  }

  private fun isEnabled(button: Button): Boolean =
    (!button.onSelection || hasSelection()) &&
    button.updater?.isEnabled(AnActionEvent(DataManager.getInstance().getDataContext(component), Presentation(button.text))) != false

  companion object {
    @JvmStatic
    fun createDecorator(component: JList<*>): ToolbarDecorator = ToolbarDecorator(component)

    @JvmStatic
    fun createDecorator(component: JTable): ToolbarDecorator = ToolbarDecorator(component)

    @JvmStatic
    fun createDecorator(component: JTree): ToolbarDecorator = ToolbarDecorator(component)
  }
}
