// Stand-in for the IntelliJ Platform's startup activity, run once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
