// Host stand-in: opens a project directory as the IDE does, then runs the registered startup activities.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

object ProjectOpener {
  private val POST_STARTUP_ACTIVITY = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")

  fun open(dir: Path): Project {
    val project = ProjectImpl(dir.toAbsolutePath().normalize())
    Disposer.register(ApplicationManager.getApplication(), project)
    ProjectManager.getInstance().opened(project)
    // This blocks until every activity has ended, one after another; the platform runs them in the
    // background instead.
    runBlocking {
      for (activity in POST_STARTUP_ACTIVITY.extensionList) activity.execute(project)
    }
    return project
  }

  fun close(project: Project) = Disposer.dispose(project)
}
