// Stand-in for the IntelliJ Platform's ToolbarDecorator: a list in a scroll pane under a toolbar with add and remove buttons.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

class ToolbarDecorator private constructor(private val list: JList<*>) {
  private var addAction: (() -> Unit)? = null
  private var removeAction: (() -> Unit)? = null
  private var preferredSize: Dimension? = null

  fun setAddAction(action: () -> Unit): ToolbarDecorator = apply { addAction = action }

  fun setRemoveAction(action: () -> Unit): ToolbarDecorator = apply { removeAction = action }

  fun setPreferredSize(size: Dimension): ToolbarDecorator = apply { preferredSize = size }

  fun createPanel(): JPanel {
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
    addAction?.let { action -> toolbar.add(JButton("+").apply { toolTipText = "Add"; addActionListener { action() } }) }
    removeAction?.let { action ->
      toolbar.add(JButton("\u2212").apply {
        toolTipText = "Remove"
        addActionListener { if (list.selectedIndex >= 0) action() }
      })
    }
    val scrollPane = JScrollPane(list)
    preferredSize?.let { scrollPane.preferredSize = it }
    return JPanel(BorderLayout()).apply {
      add(toolbar, BorderLayout.NORTH)
      add(scrollPane, BorderLayout.CENTER)
    }
  }

  companion object {
    @JvmStatic
    fun createDecorator(list: JList<*>): ToolbarDecorator = ToolbarDecorator(list)
  }
}
