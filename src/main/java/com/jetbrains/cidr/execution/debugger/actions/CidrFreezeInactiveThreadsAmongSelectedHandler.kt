/*
 * Freezes the selected threads other than the one that owns the current stack frame. The thread
 * list comes from the base class selection with the current thread removed. Handling freezes that
 * whole list in one call.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame

object CidrFreezeInactiveThreadsAmongSelectedHandler :
  CidrOneByOneThreadFreezeHandler(
    progressTitle = CidrDebuggerBundle.message("debug.freezeInactiveThreadsAmongSelected.progress"),
    successNotification = CidrDebuggerBundle.message("debug.freezeInactiveThreadsAmongSelected.notification.success"),
    errorNotification = CidrDebuggerBundle.message("debug.freezeInactiveThreadsAmongSelected.notification.error")
  ) {

  /**
   * Returns null, which leaves nothing to handle, when there is no session, selection or current
   * frame.
   */
  override fun getThreads(dataContext: DataContext): List<LLThread>? {
    val session = dataContext.getData(XDebugSession.DATA_KEY) ?: return null
    val selectedThreads = super.getThreads(dataContext)?.toMutableList() ?: return null
    val currentThread = session.getCidrCurrentStackFrame()?.thread ?: return null
    // The current thread must be among the selection. For example, with A, B and C selected and B
    // current, the result is [A, C]; with only A and C selected, it is null.
    if (!selectedThreads.remove(currentThread)) return null
    return selectedThreads
  }
  /**
   * True when at least one remaining thread is not yet frozen; an empty list gives false.
   */
  override fun canHandle(threads: List<LLThread>) = threads.any { !it.isFrozen }

  override fun update(event: AnActionEvent) {
    event.presentation.text = CidrDebuggerBundle.message("debug.freezeInactiveThreadsAmongSelected.text")
  }

  override suspend fun handle(freezer: CidrThreadFreezer, threads: List<LLThread>) {
    freezer.freezeThreads(threads)
  }
}
