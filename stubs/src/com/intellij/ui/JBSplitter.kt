// Stand-in for the IntelliJ Platform's JBSplitter: a Swing split pane, its first component given [proportion] of the room.
package com.intellij.ui

import javax.swing.JComponent
import javax.swing.JSplitPane

open class JBSplitter(vertical: Boolean, proportion: Float) : JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  init {
    // resizeWeight only shares out extra room, so the divider starts where preferred sizes put it,
    // unlike JBSplitter, which places it at proportion.
    resizeWeight = proportion.toDouble()
  }

  fun setFirstComponent(component: JComponent?) = setLeftComponent(component)

  fun setSecondComponent(component: JComponent?) = setRightComponent(component)
}
