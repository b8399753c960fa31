package com.jetbrains.cidr.execution.debugger.backend

/**
 * A debugger command that failed, with the debugger's message.
 */
class DebuggerCommandException(message: String) : Exception(message)
