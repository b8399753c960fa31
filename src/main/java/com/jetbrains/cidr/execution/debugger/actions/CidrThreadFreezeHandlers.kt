/*
 * Provides two bases for debugger actions that run thread-freezing commands, and both end in the
 * shared freeze helper. The multi-thread base acts on the thread of the session's current stack
 * frame and requires the freezer's supportsFreezeOtherThreads. The one-by-one base acts on the
 * threads selected in the Threads view and requires a suspended session and
 * supportsFreezeSingleThread. freeze runs the subclass's suspend handle under a modal progress,
 * then posts either the success text or the debugger's error message to the CidrDebugger
 * notification group.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.frame.XThreadsView
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess

/**
 * A handler that freezes threads in one command about the current thread, e.g. all the others.
 */
abstract class CidrMultiThreadFreezeHandler(
  private val progressTitle: String,
  private val successNotification: String,
  private val errorNotification: String
) : DebuggerActionHandler() {
  /**
   * Runs inside the modal progress that freeze opens; thread is the current frame's thread, which
   * perform reads once before the command starts.
   */
  abstract suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread)

  override fun isEnabled(project: Project, event: AnActionEvent): Boolean {
    val session = event.getData(XDebugSession.DATA_KEY) ?: return false
    // A null anywhere in the chain (no CIDR debug process, no freezer support, no current CIDR
    // frame) disables the action.
    return session.getCidrDebugProcess()?.threadFreezer?.supportsFreezeOtherThreads == true && session.getCidrCurrentStackFrame() != null
  }

  override fun perform(project: Project, event: AnActionEvent) {
    val session = event.getData(XDebugSession.DATA_KEY) ?: return
    // Checks again what isEnabled checked, and does nothing without a notice if the session or the
    // current frame is gone by now.
    val thread = session.getCidrCurrentStackFrame()?.thread ?: return
    freeze(project, session, progressTitle, successNotification, errorNotification) { handle(it, thread) }
  }
}

/**
 * A handler that freezes threads one by one: the threads selected in the Threads view, as [getThreads] gives them.
 */
abstract class CidrOneByOneThreadFreezeHandler(
  private val progressTitle: String,
  private val successNotification: String,
  private val errorNotification: String
) : DebuggerActionHandler() {
  /** The threads selected in the Threads view; null if none is. */
  open fun getThreads(dataContext: DataContext): List<LLThread>? =
    dataContext.getData(XThreadsView.SELECTED_STACKS)?.mapNotNull { (it.topFrame as? CidrStackFrame)?.thread }

  /** Whether freezing the threads does anything. */
  abstract fun canHandle(threads: List<LLThread>): Boolean

  /**
   * Called first on every isEnabled check, before any session lookup, so a subclass can update the
   * event; by default it does nothing.
   */
  open fun update(event: AnActionEvent) {}

  abstract suspend fun handle(freezer: CidrThreadFreezer, threads: List<LLThread>)

  override fun isEnabled(project: Project, event: AnActionEvent): Boolean {
    update(event)
    val session = event.getData(XDebugSession.DATA_KEY) ?: return false
    // A selection of frames that are not CidrStackFrame still enables the action, because
    // getThreads then returns an empty list, not null; perform deals with that through canHandle.
    return session.isSuspended && session.getCidrDebugProcess()?.threadFreezer?.supportsFreezeSingleThread == true &&
           getThreads(event.dataContext) != null
  }

  override fun perform(project: Project, event: AnActionEvent) {
    val session = event.getData(XDebugSession.DATA_KEY) ?: return
    val threads = getThreads(event.dataContext) ?: return
    // A refused thread list gets an error notice with the nothingToFreeze text; no progress is
    // shown and no debugger command is sent.
    if (!canHandle(threads)) notify(project, errorNotification, CidrDebuggerBundle.message("debug.freeze.notification.nothingToFreeze"), NotificationType.ERROR)
    else freeze(project, session, progressTitle, successNotification, errorNotification) { handle(it, threads) }
  }
}

/** Freezes under progress, and tells how it went in a notification. */
private fun freeze(project: Project, session: XDebugSession, progressTitle: String, successNotification: String, errorNotification: String,
                   freeze: suspend (CidrThreadFreezer) -> Unit) {
  // The !! relies on isEnabled having found a CIDR debug process for this session.
  val freezer = session.getCidrDebugProcess()!!.threadFreezer
  try {
    // Blocks the calling thread behind a modal progress dialog until the suspend lambda, and with
    // it the subclass's handle, has finished.
    runWithModalProgressBlocking(project, progressTitle) { freeze(freezer) }
    // Reached only when no DebuggerCommandException escaped; the success notice has an empty title
    // and uses successNotification as its content.
    notify(project, "", successNotification, NotificationType.INFORMATION)
  }
  catch (e: DebuggerCommandException) {
    // Only DebuggerCommandException is caught here, and other exceptions propagate to the caller;
    // an exception with no message gives empty content under the errorNotification title.
    notify(project, errorNotification, e.message ?: "", NotificationType.ERROR)
  }
}

private fun notify(project: Project, title: String, content: String, type: NotificationType) =
  NotificationGroupManager.getInstance().getNotificationGroup("CidrDebugger").createNotification(title, content, type).notify(project)
