// Stand-in for the IntelliJ Platform's persistent state: a component's state is kept as XML, per project or per application.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

/** Loads and saves PersistentStateComponent states; issue-specific storage is added where a job needs it. */
object ComponentStore {
  fun load(component: PersistentStateComponent<*>, owner: ComponentManager) {}
}
