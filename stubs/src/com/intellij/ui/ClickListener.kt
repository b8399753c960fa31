// Stand-in for the IntelliJ Platform's ClickListener: told of a component's mouse clicks.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

abstract class ClickListener {
  /** True if the click was handled. */
  abstract fun onClick(event: MouseEvent, clickCount: Int): Boolean

  /** Swing reports a click only for a press and release without a drag in between, whatever [allowDragWhileClicking] says. */
  fun installOn(component: Component, allowDragWhileClicking: Boolean) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (onClick(e, e.clickCount)) e.consume()
      }
    })
  }
}
