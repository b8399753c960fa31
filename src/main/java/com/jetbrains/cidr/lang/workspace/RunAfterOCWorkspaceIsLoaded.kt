/*
 * Extension point for suspend activities that OCWorkspace.load runs once the configurations are in
 * place, before the initialized activities.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Runs once the project's configurations are loaded.
 */
interface RunAfterOCWorkspaceIsLoaded {
  suspend fun runActivitySuspend(project: Project)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RunAfterOCWorkspaceIsLoaded> = ExtensionPointName.create("cidr.lang.runAfterOCWorkspaceIsLoaded")
  }
}
