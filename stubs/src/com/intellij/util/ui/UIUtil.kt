// Stand-in for the IntelliJ Platform's UIUtil: the Look and Feel's colours, enabling a component with its children, and
// the component styles.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.UIManager

object UIUtil {
  enum class ComponentStyle { REGULAR, SMALL }

  @JvmStatic
  fun getPanelBackground(): Color = UIManager.getColor("Panel.background")

  @JvmStatic
  fun setEnabled(component: Component, enabled: Boolean, recursive: Boolean) {
    component.isEnabled = enabled
    if (recursive && component is Container) component.components.forEach { setEnabled(it, enabled, true) }
  }
}
