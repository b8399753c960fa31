package com.jetbrains.cidr.execution.debugger.backend.lldb

/**
 * Where LLDB runs a command: in a frame of a thread, or, with -1, in no execution context.
 */
class DebuggerCommandContext private constructor(val threadId: Long, val frameIndex: Int) {
  class Builder {
    /**
     * -1 in both fields means no execution context; a fresh builder starts that way.
     */
    private var threadId = -1L
    private var frameIndex = -1

    /**
     * Both values are taken as given; nothing checks that the frame belongs to the thread.
     */
    fun withExecutionContext(threadId: Long, frameIndex: Int): Builder = apply {
      this.threadId = threadId
      this.frameIndex = frameIndex
    }

    fun withoutExecutionContext(): Builder = withExecutionContext(-1L, -1)

    fun build(): DebuggerCommandContext = DebuggerCommandContext(threadId, frameIndex)
  }
}
