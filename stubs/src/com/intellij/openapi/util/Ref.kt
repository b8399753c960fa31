// Stand-in for the IntelliJ Platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T?) {
  constructor() : this(null)

  fun get(): T? = value
  fun set(value: T?) { this.value = value }

  companion object {
    @JvmStatic
    fun <T> create(): Ref<T> = Ref()

    @JvmStatic
    fun <T> create(value: T?): Ref<T> = Ref(value)
  }
}
