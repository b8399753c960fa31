// Stand-in for the IntelliJ Platform's frames model: a paused process's suspend context, its threads (execution stacks)
// and their frames.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XStackFrame {
  open val sourcePosition: XSourcePosition? get() = null
}

abstract class XExecutionStack(val displayName: String) {
  abstract val topFrame: XStackFrame?
}

abstract class XSuspendContext {
  /** The thread that stopped. */
  open val activeExecutionStack: XExecutionStack? get() = null

  /** All threads, computed when asked. */
  open val executionStacks: List<XExecutionStack> get() = listOfNotNull(activeExecutionStack)
}
