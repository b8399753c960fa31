/*
 * After workspace initialization, calls the listener's listenChanges for the project on the EDT.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OCWorkspaceRunConfigurationListenerInitializedActivity : RunAfterOCWorkspaceIsInitialized {
  override suspend fun runActivitySuspend(project: Project) {
    // The activity suspends here until the EDT block completes.
    withContext(Dispatchers.EDT) {
      OCWorkspaceRunConfigurationListener.listenChanges(project)
    }
  }
}
