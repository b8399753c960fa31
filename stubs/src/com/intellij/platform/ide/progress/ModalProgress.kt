// Stand-in for the IntelliJ Platform's modal progress: the title is printed and the action runs off the caller's thread.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  // runBlocking holds the calling thread until the action ends, while the platform keeps events
  // flowing under a modal dialog.
  return runBlocking(Dispatchers.Default, action)
}
