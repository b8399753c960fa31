// Stand-in for the IntelliJ Platform's Task and BackgroundTaskQueue: a background task runs on a pooled thread, one
// after the other in its queue, with an indicator that prints its text.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  /**
   * Only run here; the platform's tasks also have onSuccess, onCancel and onFinished.
   */
  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

class BackgroundTaskQueue(private val project: Project?, private val title: String) {
  private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { r ->
    Thread(r, "$title queue").apply { isDaemon = true }
  }

  fun run(task: Task.Backgroundable) {
    executor.execute { ProgressManager.getInstance().runProcess(Runnable { task.run(ProgressManager.getInstance().getProgressIndicator()!!) },
                                                                ProgressIndicatorBase()) }
  }

  /** Drops the tasks that have not started. */
  fun clear() = executor.queue.clear()
}
