@file:JvmName("CidrConcurrentUtilsKt")

package com.jetbrains.cidr.util

import com.intellij.openapi.progress.ProgressManager
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Waits for [future], checking every few milliseconds whether the current task is cancelled.
 * @param name what is awaited, for the log
 */
@Throws(ExecutionException::class)
fun <T> waitCancelAndWriteActionAware(future: Future<T>, name: String): T? {
  while (true) {
    ProgressManager.checkCanceled()
    try {
      return future.get(10, TimeUnit.MILLISECONDS)
    }
    catch (_: TimeoutException) {
    }
  }
}
