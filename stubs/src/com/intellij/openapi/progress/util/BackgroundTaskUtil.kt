// Stand-in for the IntelliJ Platform's BackgroundTaskUtil: runs a task under a progress indicator that is cancelled
// when its parent disposable is disposed.
package com.intellij.openapi.progress.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Disposer

object BackgroundTaskUtil {
  @JvmStatic
  fun runUnderDisposeAwareIndicator(parent: Disposable, task: Runnable) {
    val indicator = EmptyProgressIndicator()
    val watcher = Disposable { indicator.cancel() }
    Disposer.register(parent, watcher)
    try {
      if (Disposer.isDisposed(parent)) throw ProcessCanceledException()
      ProgressManager.getInstance().runProcess(task, indicator)
    }
    finally {
      Disposer.dispose(watcher)
    }
  }
}
