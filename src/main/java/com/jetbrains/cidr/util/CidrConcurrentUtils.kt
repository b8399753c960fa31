@file:JvmName("CidrConcurrentUtilsKt")

package com.jetbrains.cidr.util

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.util.concurrent.CompletableFuture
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
      // Short polls let a cancellation throw within about 10 ms. A future that failed rethrows as
      // ExecutionException.
      return future.get(10, TimeUnit.MILLISECONDS)
    }
    catch (_: TimeoutException) {
    }
  }
}

/** Waits for [future] as [waitCancelAndWriteActionAware] does: cancelling the current task ends the wait. */
@Throws(ExecutionException::class)
fun <T> waitCancelAware(future: Future<T>, name: String): T? = waitCancelAndWriteActionAware(future, name)

/**
 * Without this JVM name, the extension would clash with the top-level waitCancelAware, which has
 * the same parameters on the JVM.
 */
@JvmName("waitCancelAwareFor")
@Throws(ExecutionException::class)
fun <T> Future<T>.waitCancelAware(name: String): T? = waitCancelAware(this, name)

/**
 * Waits at most [timeoutMs] milliseconds for the future, checking every few milliseconds whether the current task is cancelled.
 * @param name what is awaited, for the log
 */
@Throws(ExecutionException::class, TimeoutException::class)
fun <T> Future<T>.waitCancelAndWriteActionAware(timeoutMs: Long, name: String): T? {
  // Long.MAX_VALUE means no deadline, and it keeps the sum from overflowing.
  val deadline = if (timeoutMs == Long.MAX_VALUE) Long.MAX_VALUE else System.currentTimeMillis() + timeoutMs
  while (true) {
    ProgressManager.checkCanceled()
    try {
      return get(10, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      // The deadline is checked only after a poll times out, so the wait can run up to one poll
      // past it.
      if (System.currentTimeMillis() >= deadline) throw TimeoutException("$name: no result in $timeoutMs ms")
    }
  }
}

/** Runs [computation] under a modal progress titled [title] and gives its result. */
fun <T> computeUnderProgress(title: String, project: Project, computation: () -> T): T =
  runWithModalProgressBlocking(project, title) { computation() }

/** Throws if the current task is cancelled. */
fun checkCanceled() = ProgressManager.checkCanceled()

fun isCompletedExceptionally(future: CompletableFuture<*>): Boolean = future.isCompletedExceptionally

/**
 * Cancelled futures count as completed exceptionally, so they are never normal.
 */
fun isCompletedNormally(future: CompletableFuture<*>): Boolean = future.isDone && !future.isCompletedExceptionally

/** The future's value if it has completed normally, else null. */
fun <T> getIfCompletedNormally(future: CompletableFuture<T>): T? = if (isCompletedNormally(future)) future.getNow(null) else null
