// Stand-in for the IntelliJ Platform's ProjectManager: the projects open in the IDE (ProjectOpener adds them).
package com.intellij.openapi.project

import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  internal fun opened(project: Project) {
    projects.add(project)
  }

  fun getOpenProjects(): Array<Project> {
    projects.removeIf { !it.isOpen() }
    return projects.toTypedArray()
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
