package com.jetbrains.cidr.execution.debugger

/**
 * Why the debuggee stopped.
 */
class CidrSuspensionCause {
  /**
   * Every stop is classed as either an exception or a signal.
   */
  enum class Type {
    EXCEPTION,
    SIGNAL
  }
}
