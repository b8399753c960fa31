// Stand-in for the IntelliJ Platform's code style settings manager: listeners hear of each change of a project's code style.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project

class CodeStyleSettingsChangeEvent(val project: Project)

interface CodeStyleSettingsListener {
  fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent)
}

class CodeStyleSettingsManager(private val project: Project) {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<CodeStyleSettingsListener>()

  fun subscribe(listener: CodeStyleSettingsListener) { listeners.add(listener) }

  fun notifyCodeStyleSettingsChanged() {
    val event = CodeStyleSettingsChangeEvent(project)
    listeners.forEach { it.codeStyleSettingsChanged(event) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeStyleSettingsManager = project.getService(CodeStyleSettingsManager::class.java)
  }
}
