// Stand-in for the IntelliJ Platform's ProgressIndicatorUtils: with read and write actions inline, no write action is ever pending.
package com.intellij.openapi.progress.util

object ProgressIndicatorUtils {
  /** Runs [action] in a read action; false if a write action cancelled it. */
  @JvmStatic
  fun runInReadActionWithWriteActionPriority(action: Runnable): Boolean {
    action.run()
    return true
  }

  @JvmStatic
  fun yieldToPendingWriteActions() {}
}
