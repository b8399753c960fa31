// Stand-in for the IntelliJ Platform's opening of a project: OpenProjectTask and its builder, and ProjectUtil, which
// opens the folder beside the projects already open (the launcher goes on with its own project).
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import java.nio.file.Path

/** How a project is opened; this host opens every project the same way, so the builder sets nothing. */
class OpenProjectTaskBuilder

class OpenProjectTask internal constructor()

fun OpenProjectTask(buildAction: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask {
  OpenProjectTaskBuilder().buildAction()
  return OpenProjectTask()
}

object ProjectUtil {
  @JvmStatic
  fun openOrImport(path: Path, options: OpenProjectTask): Project? {
    val project = ProjectOpener.open(path)
    println("Opened project ${project.getName()} at ${project.getBasePath()}")
    return project
  }
}
