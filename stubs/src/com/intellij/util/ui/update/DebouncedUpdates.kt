// Stand-in for the IntelliJ Platform's debounced updates: a queue of texts, each update run after a quiet delay in a
// coroutine scope, only the latest one when several come within the delay.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.function.Consumer

class DebouncedUpdates private constructor(private val scope: CoroutineScope, private val name: String, private val delayMillis: Int) {
  private var restartTimerOnAdd = false

  /** Whether each new update starts the delay again; else the delay runs from the first update of a batch. */
  fun restartTimerOnAdd(restart: Boolean): DebouncedUpdates = apply { restartTimerOnAdd = restart }

  fun runLatest(action: Consumer<String?>): UpdateQueue<String> = UpdateQueue(scope, delayMillis, restartTimerOnAdd, action)

  companion object {
    @JvmStatic
    fun forScope(scope: CoroutineScope, name: String, delayMillis: Int): DebouncedUpdates = DebouncedUpdates(scope, name, delayMillis)
  }
}

class UpdateQueue<T> internal constructor(private val scope: CoroutineScope, private val delayMillis: Int,
                                          private val restartTimerOnAdd: Boolean, private val action: Consumer<T?>) {
  private val parent = Job(scope.coroutineContext[Job])
  private var pending: Job? = null
  @Volatile private var latest: T? = null

  fun queue(update: T?) = synchronized(this) {
    latest = update
    if (pending?.isActive == true) {
      if (!restartTimerOnAdd) return
      pending!!.cancel()
    }
    pending = scope.launch(parent) {
      delay(delayMillis.toLong())
      action.accept(latest)
    }
  }

  fun cancelOnDispose(disposable: Disposable): UpdateQueue<T> = apply { parent.cancelOnDispose(disposable) }
}
