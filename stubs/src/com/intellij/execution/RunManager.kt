// Stand-in for the IntelliJ Platform's RunManager: a project's run configurations, of which one may be selected.
// The host has no run-configuration editor, so a configuration is only a name, selected through this class.
package com.intellij.execution

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class RunnerAndConfigurationSettings(val name: String)

interface RunManagerListener {
  fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {}

  companion object {
    @JvmField
    val TOPIC: Topic<RunManagerListener> = Topic.create("RunManager", RunManagerListener::class.java)
  }
}

class RunManager(private val project: Project) {
  var selectedConfiguration: RunnerAndConfigurationSettings? = null
    set(value) {
      field = value
      project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationSelected(value)
    }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}
