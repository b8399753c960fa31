// Stand-in for the IntelliJ Platform's LazyInitializer: a value made on first use.
package com.intellij.util

import java.util.function.Supplier

object LazyInitializer {
  @JvmStatic
  fun <T> create(initializer: Supplier<T>): LazyValue<T> = LazyValue(initializer)

  class LazyValue<T>(initializer: Supplier<T>) {
    private val value by lazy { initializer.get() }

    fun get(): T = value
  }
}
