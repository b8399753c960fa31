// Stand-in for the IntelliJ Platform's plug-in manager: the plug-in always runs from its build, not from the IDE's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
