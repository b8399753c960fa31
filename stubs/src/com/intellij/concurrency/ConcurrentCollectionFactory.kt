// Stand-in for the IntelliJ Platform's ConcurrentCollectionFactory.
package com.intellij.concurrency

import java.util.concurrent.ConcurrentHashMap

object ConcurrentCollectionFactory {
  @JvmStatic
  fun <T> createConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}
