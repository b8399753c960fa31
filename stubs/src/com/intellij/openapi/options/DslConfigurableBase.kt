// Stand-in for the IntelliJ Platform's DslConfigurableBase: a configurable whose page is a UI DSL panel with its bindings.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class DslConfigurableBase : UnnamedConfigurable {
  private var panel: DialogPanel? = null

  protected abstract fun createPanel(): DialogPanel

  private fun panel(): DialogPanel = panel ?: createPanel().also { panel = it }

  override fun createComponent(): JComponent = panel()

  override fun isModified(): Boolean = panel().isModified()

  override fun apply() = panel().apply()

  override fun reset() = panel().reset()

  override fun disposeUIResources() {
    panel = null
  }
}
