// Stand-in for the IntelliJ Platform's DebuggerActionHandler: what a debugger action does, given by the debugger that
// serves the session.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

abstract class DebuggerActionHandler {
  abstract fun perform(project: Project, event: AnActionEvent)

  abstract fun isEnabled(project: Project, event: AnActionEvent): Boolean
}
