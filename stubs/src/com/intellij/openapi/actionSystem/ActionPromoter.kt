// Stand-in for the IntelliJ Platform's ActionPromoter: an action that reorders the actions of one shortcut.
package com.intellij.openapi.actionSystem

interface ActionPromoter {
  fun promote(actions: MutableList<out AnAction>, context: DataContext): List<AnAction>?
}
