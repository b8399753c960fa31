// Stand-in for the IntelliJ Platform's XDebuggerSettings: an application-level debugger state that creates settings pages per category.
package com.intellij.xdebugger.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable

enum class DebuggerSettingsCategory { ROOT, GENERAL, DATA_VIEWS, STEPPING, HOTSWAP }

abstract class XDebuggerSettings<T> : PersistentStateComponent<T> {
  open fun createConfigurables(category: DebuggerSettingsCategory): Collection<Configurable> = emptyList()
}
