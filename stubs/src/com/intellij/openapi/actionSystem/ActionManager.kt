// Stand-in for the IntelliJ Platform's ActionManager: the actions that plugin.xml registers, and the platform's own
// actions that the plug-in serves (the Threads view's), by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.xdebugger.impl.frame.XThreadsView

class ActionManager private constructor() {
  private val actions = HashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = synchronized(actions) {
    actions[id] ?: PluginXml.actions[id]?.let { registered ->
      (Class.forName(registered.className).getDeclaredConstructor().newInstance() as AnAction).also {
        if (it.templatePresentation.text == null) it.templatePresentation.text = registered.text
        actions[id] = it
      }
    } ?: XThreadsView.actions[id]?.let { create -> create().also { actions[id] = it } }
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
