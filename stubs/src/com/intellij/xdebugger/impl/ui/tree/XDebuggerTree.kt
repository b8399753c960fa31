// Stand-in for the IntelliJ Platform's debugger value tree; the host shows no tree, so no node is ever selected.
package com.intellij.xdebugger.impl.ui.tree

import com.intellij.openapi.actionSystem.DataContext

class XDebuggerTree {
  companion object {
    @JvmStatic
    fun getSelectedNodes(context: DataContext): List<Any> = emptyList()
  }
}
