// Stand-in for the IntelliJ Platform's AppExecutorUtil: the application's scheduled executor, on daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  private val scheduled: ScheduledExecutorService by lazy {
    Executors.newScheduledThreadPool(2) { r -> Thread(r, "AppScheduledExecutor").apply { isDaemon = true } }
  }

  @JvmStatic
  fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
}
