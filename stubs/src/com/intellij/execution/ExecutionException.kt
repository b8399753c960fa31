// Stand-in for the IntelliJ Platform's ExecutionException.
package com.intellij.execution

open class ExecutionException : Exception {
  constructor(message: String?) : super(message)
  constructor(cause: Throwable) : super(cause)
  constructor(message: String?, cause: Throwable?) : super(message, cause)
}
