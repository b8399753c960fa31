package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Runs once the project's configurations are loaded and the activities after loading have run.
 */
interface RunAfterOCWorkspaceIsInitialized {
  /**
   * Called once per load, after every RunAfterOCWorkspaceIsLoaded activity has finished.
   */
  suspend fun runActivitySuspend(project: Project)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RunAfterOCWorkspaceIsInitialized> =
      ExtensionPointName.create("cidr.lang.runAfterOCWorkspaceIsInitialized")
  }
}
