// Stand-in for the IntelliJ Platform's ConcurrencyUtil and SmartList.
package com.intellij.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ConcurrencyUtil {
  @JvmStatic
  fun newSingleThreadExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }
}

class SmartList<E>(vararg elements: E) : ArrayList<E>(elements.asList())
