package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException

/** Dumps the native stacks of a running process's threads, by attaching a debugger to it. */
interface NativeStacktraceProvider {
  /**
   * Failures throw ExecutionException; a successful call may still return null.
   */
  @Throws(ExecutionException::class)
  fun getNativeStacktrace(pid: Int): String?
}
