// Stand-in for the IntelliJ Platform's Threads view of a debug session: the threads selected in it are the data of its
// actions, and its thread actions perform the handlers that the session's debug process gives (ThreadsActionsProvider).
package com.intellij.xdebugger.impl.frame

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler

interface ThreadsActionsProvider {
  val freezeOtherThreadsHandler: DebuggerActionHandler?
  val freezeInactiveThreadsAmongSelectedHandler: DebuggerActionHandler?
}

object XThreadsView {
  @JvmField
  val SELECTED_STACKS: DataKey<List<XExecutionStack>> = DataKey.create("xdebugger.threads.selected")

  /** The view's actions, by id. */
  val actions: Map<String, () -> AnAction> = mapOf(
    "FreezeOtherThreads" to { ThreadAction("Freeze other threads") { it.freezeOtherThreadsHandler } },
    "FreezeInactiveThreadsAmongSelected" to { ThreadAction("Freeze inactive threads among selected") { it.freezeInactiveThreadsAmongSelectedHandler } },
  )

  private class ThreadAction(text: String, private val handler: (ThreadsActionsProvider) -> DebuggerActionHandler?) : AnAction(text) {
    private fun handler(e: AnActionEvent): DebuggerActionHandler? =
      (e.getData(XDebugSession.DATA_KEY)?.debugProcess as? ThreadsActionsProvider)?.let(handler)

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabledAndVisible = handler(e)?.isEnabled(e.project!!, e) == true
    }

    override fun actionPerformed(e: AnActionEvent) {
      handler(e)?.perform(e.project!!, e)
    }
  }
}
