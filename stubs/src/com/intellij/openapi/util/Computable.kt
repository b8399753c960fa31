// Stand-in for the IntelliJ Platform's computable interfaces.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Throwable::class)
  fun compute(): T
}

fun interface Computable<T> {
  fun compute(): T
}
