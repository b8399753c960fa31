// Stand-in for the IntelliJ Platform's tool windows: the host shows none, so no tool window is active.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

object ToolWindowId {
  const val DEBUG = "Debug"
}

class ToolWindowManager {
  /**
   * Always null here, while the platform reports the active tool window's id.
   */
  val activeToolWindowId: String? = null

  companion object {
    private val instance = ToolWindowManager()

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = instance
  }
}
