package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the C/C++ debugger.
 */
object CidrDebuggerLog {
  @JvmField
  val LOG: Logger = Logger.getInstance(CidrDebuggerLog::class.java)
}
