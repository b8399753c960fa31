// Stand-in for the IntelliJ Platform's DebuggerUIUtil: the debug session of an action's context.
package com.intellij.xdebugger.impl.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugSession

object DebuggerUIUtil {
  /**
   * Only the session in the action's data; the platform's DebuggerUIUtil falls back to the
   * project's current session when there is none.
   */
  @JvmStatic
  fun getSession(e: AnActionEvent): XDebugSession? = e.getData(XDebugSession.DATA_KEY)
}
