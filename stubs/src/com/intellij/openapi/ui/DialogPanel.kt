// Stand-in for the IntelliJ Platform's DialogPanel: a Swing panel that keeps its controls' apply, reset and isModified callbacks.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JPanel

class DialogPanel : JPanel(BorderLayout()) {
  val applyCallbacks = ArrayList<() -> Unit>()
  val resetCallbacks = ArrayList<() -> Unit>()
  val isModifiedCallbacks = ArrayList<() -> Boolean>()

  fun apply() = applyCallbacks.forEach { it() }

  fun reset() = resetCallbacks.forEach { it() }

  fun isModified(): Boolean = isModifiedCallbacks.any { it() }
}
