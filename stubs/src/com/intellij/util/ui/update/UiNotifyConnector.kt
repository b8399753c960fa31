// Stand-in for the IntelliJ Platform's UiNotifyConnector and Activatable: told when a component is shown and hidden.
package com.intellij.util.ui.update

import java.awt.Component
import java.awt.event.HierarchyEvent

interface Activatable {
  fun showNotify() {}

  fun hideNotify() {}
}

object UiNotifyConnector {
  @JvmStatic
  fun installOn(component: Component, target: Activatable) {
    component.addHierarchyListener { e ->
      if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
        if (component.isShowing) target.showNotify() else target.hideNotify()
      }
    }
  }
}
