// Stand-in for the IntelliJ Platform's project trust. The host opens only the directory its user names, which the IDE
// treats as "Trust Project" having been chosen.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
  @JvmStatic
  fun isProjectTrusted(project: Project): Boolean = project.isOpen()
}
