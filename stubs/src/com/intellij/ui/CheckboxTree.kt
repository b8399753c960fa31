// Stand-in for the IntelliJ Platform's checkbox tree: a Swing tree whose nodes carry a check box. Space or a click on
// the box ticks the selected nodes; the policy says how ticking a node ticks its children and parents.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.EventListener
import javax.swing.AbstractAction
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ToolTipManager
import javax.swing.UIManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer

open class CheckedTreeNode @JvmOverloads constructor(userObject: Any? = null) : DefaultMutableTreeNode(userObject) {
  var isChecked: Boolean = true
}

interface CheckboxTreeListener : EventListener {
  fun nodeStateChanged(node: CheckedTreeNode) {}
}

open class CheckboxTreeBase(renderer: CheckboxTreeCellRenderer, root: CheckedTreeNode, private val policy: CheckPolicy) :
  JTree(DefaultTreeModel(root)) {
  private val listeners = ArrayList<CheckboxTreeListener>()

  class CheckPolicy(val checkChildrenWithCheckedParent: Boolean, val uncheckChildrenWithUncheckedParent: Boolean,
                    val checkParentWithCheckedChild: Boolean, val uncheckParentWithUncheckedChild: Boolean)

  /** Renders a node as its check box followed by the text the subclass appends to [textRenderer]. */
  open class CheckboxTreeCellRenderer : JPanel(BorderLayout()), TreeCellRenderer {
    private val checkbox = JCheckBox()
    val textRenderer = SimpleColoredComponent()

    init {
      isOpaque = false
      checkbox.isOpaque = false
      add(checkbox, BorderLayout.WEST)
      add(textRenderer, BorderLayout.CENTER)
    }

    open fun customizeRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {}

    override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int,
                                              hasFocus: Boolean): Component {
      textRenderer.clear()
      textRenderer.isOpaque = selected
      textRenderer.foreground = UIManager.getColor(if (selected) "Tree.selectionForeground" else "Tree.textForeground")
      textRenderer.background = UIManager.getColor("Tree.selectionBackground")
      toolTipText = null
      checkbox.isSelected = (value as? CheckedTreeNode)?.isChecked == true
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
      return this
    }
  }

  init {
    setCellRenderer(renderer)
    ToolTipManager.sharedInstance().registerComponent(this)
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("SPACE"), "toggleCheck")
    actionMap.put("toggleCheck", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) = toggleSelected()
    })
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val path = getPathForLocation(e.x, e.y) ?: return
        if (e.x < getPathBounds(path)!!.x + JCheckBox().preferredSize.width) {
          (path.lastPathComponent as? CheckedTreeNode)?.let { setNodeState(it, !it.isChecked) }
        }
      }
    })
  }

  fun addCheckboxTreeListener(listener: CheckboxTreeListener) {
    listeners.add(listener)
  }

  private fun toggleSelected() {
    selectionPaths?.mapNotNull { it.lastPathComponent as? CheckedTreeNode }?.forEach { setNodeState(it, !it.isChecked) }
  }

  /** Ticks or clears the node, then its children and parents as the policy says; listeners hear of each node that changed. */
  fun setNodeState(node: CheckedTreeNode, checked: Boolean) {
    val changed = ArrayList<CheckedTreeNode>()
    fun set(n: CheckedTreeNode, value: Boolean) {
      if (n.isChecked != value) {
        n.isChecked = value
        changed.add(n)
      }
    }
    set(node, checked)
    if (if (checked) policy.checkChildrenWithCheckedParent else policy.uncheckChildrenWithUncheckedParent) {
      node.depthFirstEnumeration().toList().filterIsInstance<CheckedTreeNode>().forEach { set(it, checked) }
    }
    var parent = node.parent as? CheckedTreeNode
    while (parent != null) {
      val allChecked = parent.children().toList().filterIsInstance<CheckedTreeNode>().all { it.isChecked }
      if (allChecked && policy.checkParentWithCheckedChild || !allChecked && policy.uncheckParentWithUncheckedChild) set(parent, allChecked)
      parent = parent.parent as? CheckedTreeNode
    }
    changed.forEach { n -> listeners.forEach { it.nodeStateChanged(n) } }
    repaint()
  }
}

open class CheckboxTree(renderer: CheckboxTreeCellRenderer, root: CheckedTreeNode, policy: CheckPolicy) :
  CheckboxTreeBase(renderer, root, policy)
