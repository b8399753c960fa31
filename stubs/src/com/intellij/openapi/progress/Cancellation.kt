// Stand-in for the IntelliJ Platform's cancellation helpers, on kotlinx-coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

object Cancellation {
  private val nonCancelable = ThreadLocal.withInitial { 0 }

  @JvmStatic
  fun isInNonCancelableSection(): Boolean = nonCancelable.get() > 0

  /** Until the returned token is closed, cancellation checks on this thread pass. */
  @JvmStatic
  fun withNonCancelableSection(): AutoCloseable {
    nonCancelable.set(nonCancelable.get() + 1)
    return AutoCloseable { nonCancelable.set(nonCancelable.get() - 1) }
  }
}

/** The coroutine context that blocking code on this thread runs under, set by [blockingContextScope]. */
private val blockingContext = ThreadLocal<CoroutineContext?>()

/** Runs a coroutine and blocks this thread until it ends; the thread's progress indicator cancels it. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
  val indicator = ProgressManager.getInstance().getProgressIndicator()
  indicator?.checkCanceled()
  // A cancelled indicator ends this with a CancellationException; the platform's
  // runBlockingCancellable throws ProcessCanceledException instead.
  return runBlocking(blockingContext.get()?.get(Job)?.let { Job(it) } ?: kotlin.coroutines.EmptyCoroutineContext) {
    val job = coroutineContext[Job]!!
    val watcher = if (indicator == null) null else Thread {
      while (job.isActive) {
        if (indicator.isCanceled()) job.cancel()
        Thread.sleep(10)
      }
    }.apply { isDaemon = true; start() }
    try {
      action()
    }
    finally {
      watcher?.interrupt()
    }
  }
}

suspend fun checkCanceled() {
  currentCoroutineContext().ensureActive()
}

/** Runs blocking [action] with the calling coroutine's context, so that nested blocking calls see its cancellation. */
suspend fun <T> blockingContextScope(action: () -> T): T {
  val context = currentCoroutineContext()
  val previous = blockingContext.get()
  blockingContext.set(context)
  try {
    return action()
  }
  finally {
    blockingContext.set(previous)
  }
}

/** Runs [action] under a progress indicator that is cancelled when the current blocking context's job is cancelled. */
fun <T> blockingContextToIndicator(action: () -> T): T {
  val job = blockingContext.get()?.get(Job)
  val indicator = object : EmptyProgressIndicator() {
    override fun isCanceled(): Boolean = super.isCanceled() || job?.isCancelled == true
  }
  return ProgressManager.getInstance().runProcess(action, indicator)
}

/** Runs blocking [action] with a progress indicator that is cancelled when the calling coroutine is. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T {
  val job = currentCoroutineContext()[Job]
  val indicator = object : EmptyProgressIndicator() {
    override fun isCanceled(): Boolean = super.isCanceled() || job?.isCancelled == true
  }
  return ProgressManager.getInstance().runProcess({ action(indicator) }, indicator)
}
