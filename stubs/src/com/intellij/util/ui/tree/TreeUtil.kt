// Stand-in for the IntelliJ Platform's TreeUtil: expanding and collapsing all of a tree's nodes.
package com.intellij.util.ui.tree

import javax.swing.JTree

object TreeUtil {
  @JvmStatic
  fun expandAll(tree: JTree) {
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  /** Collapses every node deeper than [keepSelectionLevel]; a hidden root stays expanded, so its children are shown. */
  @JvmStatic
  fun collapseAll(tree: JTree, strict: Boolean, keepSelectionLevel: Int) {
    for (row in tree.rowCount - 1 downTo 0) {
      if (tree.getPathForRow(row).pathCount - (if (tree.isRootVisible) 1 else 2) >= keepSelectionLevel) tree.collapseRow(row)
    }
  }
}
