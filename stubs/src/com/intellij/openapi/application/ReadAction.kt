// Stand-in for the IntelliJ Platform's ReadAction: the host runs read actions inline. As with the platform's Java
// interface, a computation may give null.
package com.intellij.openapi.application

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
  @JvmStatic
  fun <T, E : Throwable> compute(action: ThrowableComputable<T?, E>): T? = action.compute()

  @JvmStatic
  fun <T, E : Throwable> computeBlocking(action: ThrowableComputable<T?, E>): T? = action.compute()

  @JvmStatic
  fun runBlocking(action: Runnable) = action.run()

  @JvmStatic
  fun <T, E : Throwable> computeCancellable(action: ThrowableComputable<T, E>): T {
    ProgressManager.checkCanceled()
    return action.compute()
  }
}
