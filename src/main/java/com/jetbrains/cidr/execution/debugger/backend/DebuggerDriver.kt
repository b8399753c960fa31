package com.jetbrains.cidr.execution.debugger.backend

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler

/**
 * A debugger backend: it runs the program and tells its [Handler] of the program's stops, runs and exit. The commands
 * block until the debugger answers; a failed one throws [DebuggerCommandException].
 */
abstract class DebuggerDriver(protected val handler: Handler) {
  /** What the driver tells its debug process, on the driver's own thread. */
  interface Handler {
    /**
     * Called on the driver's own thread, so implementations must move any UI work to another
     * thread themselves.
     */
    fun handleStopped(thread: LLThread, frame: LLFrame, reason: String)
    fun handleRunning()
    fun handleExited(exitCode: Int)
  }

  /** Waits until the debugger started as [frontend] talks to this driver. */
  @Throws(ExecutionException::class)
  abstract fun connect(frontend: ProcessHandler)

  /** Runs the program with breakpoints at the lines (1-based) of the files. */
  @Throws(DebuggerCommandException::class)
  abstract fun launch(commandLine: GeneralCommandLine, breakpoints: List<Pair<String, Int>>)

  @Throws(DebuggerCommandException::class)
  abstract fun resume()

  /** The threads, each with its top frame. */
  @Throws(DebuggerCommandException::class)
  abstract fun getThreads(): List<Pair<LLThread, LLFrame>>

  @Throws(DebuggerCommandException::class)
  abstract fun disassemble(thread: LLThread, frame: LLFrame): String

  /** The thread stays stopped when the process resumes. */
  @Throws(DebuggerCommandException::class)
  abstract fun freezeThread(thread: LLThread)

  /**
   * The thread runs again when the process next resumes.
   */
  @Throws(DebuggerCommandException::class)
  abstract fun unfreezeThread(thread: LLThread)

  /** Freezes all threads but [thread]. */
  @Throws(DebuggerCommandException::class)
  abstract fun freezeOtherThreads(thread: LLThread)

  @Throws(DebuggerCommandException::class)
  abstract fun unfreezeAllThreads(thread: LLThread)

  /** Runs a command of the debugger's own command language in a frame (-1: none) of a thread (-1: none); gives its output. */
  @Throws(DebuggerCommandException::class)
  abstract fun executeInterpreterCommand(threadId: Long, frameIndex: Int, command: String): String

  /** Ends the program and the debugger. */
  abstract fun abort()
}
