// Stand-in for the IntelliJ Platform's EDT dispatcher: Swing's event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  /**
   * The stub ignores the context's modality state, which the platform's EDT honours.
   */
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString(): String = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
