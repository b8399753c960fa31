// Stand-in for the IntelliJ Platform's coroutine helpers: a job cancelled when a Disposable is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

/** Cancels the job when [disposable] is disposed; once the job ends, the disposable no longer holds it. */
fun Job.cancelOnDispose(disposable: Disposable) {
  val canceller = Disposable { cancel() }
  Disposer.register(disposable, canceller)
  invokeOnCompletion { Disposer.dispose(canceller) }
}
