/*
 * Sets the workspace's preselected configuration to the one whose display name equals the selected
 * run configuration's name, or to null when none matches; listenChanges repeats this on each
 * run-configuration selection.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project

/**
 * Keeps the preselected configuration in step with the selected run configuration: the configuration of that name.
 */
object OCWorkspaceRunConfigurationListener {
  @JvmStatic
  fun updateSelectedConfiguration(project: Project) {
    // With no run configuration selected, the preselection stays as it is.
    val selected = RunManager.getInstance(project).selectedConfiguration ?: return
    val workspace = OCWorkspace.getInstance(project)
    workspace.preselectedConfiguration = workspace.configurations.firstOrNull { it.displayName == selected.name }
  }

  @JvmStatic
  fun listenChanges(project: Project) {
    // Connected with the project as parent, so the subscription ends with the project.
    project.getMessageBus().connect(project).subscribe(RunManagerListener.TOPIC, object : RunManagerListener {
      override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) = updateSelectedConfiguration(project)
    })
  }
}
