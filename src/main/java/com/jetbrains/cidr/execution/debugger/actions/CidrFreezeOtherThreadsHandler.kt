/*
 * Provides a multi-thread freeze handler that freezes every thread except the one it is given,
 * with its own progress and notification messages.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

object CidrFreezeOtherThreadsHandler: CidrMultiThreadFreezeHandler(
  progressTitle = CidrDebuggerBundle.message("debug.freezeOtherThreads.progress"),
  successNotification = CidrDebuggerBundle.message("debug.freezeOtherThreads.notification.success"),
  errorNotification = CidrDebuggerBundle.message("debug.freezeOtherThreads.notification.error")
) {
  /**
   * The whole operation is delegated to the freezer, which receives the thread to keep running.
   */
  override suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread) {
    freezer.freezeOtherThreads(thread)
  }
}
