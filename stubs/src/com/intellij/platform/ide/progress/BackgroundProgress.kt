// Stand-in for the IntelliJ Platform's background progress: the title is printed and the action runs on a pooled thread.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return withContext(Dispatchers.Default, action)
}
