// Stand-in for the IntelliJ Platform's ComponentPredicate: a condition over Swing components that tells its listeners when it changes.
package com.intellij.ui.layout

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

infix fun ComponentPredicate.and(other: ComponentPredicate): ComponentPredicate {
  val first = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = first() && other()
    override fun addListener(listener: (Boolean) -> Unit) {
      first.addListener { listener(invoke()) }
      other.addListener { listener(invoke()) }
    }
  }
}
