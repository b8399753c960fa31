/*
 * Runs the debugger driver's thread freeze and unfreeze operations through the process's command
 * executor, so callers can suspend until each one finishes. Each method submits exactly one
 * executor command, and the driver call runs inside its lambda. The list variants therefore handle
 * all their threads within a single command. Each method is declared to throw
 * DebuggerCommandException.
 */
package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLThread

class CidrThreadFreezer(
  val process: CidrDebugProcess,
  val supportsFreezeSingleThread: Boolean,
  val supportsFreezeOtherThreads: Boolean
) {
  @Throws(DebuggerCommandException::class)
  suspend fun freezeThread(thread: LLThread) {
    // Every method passes false here; the lambda receives the driver that carries out the call.
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      driver.freezeThread(thread)
    }
  }

  @Throws(DebuggerCommandException::class)
  suspend fun freezeThreads(threads: List<LLThread>) {
    // Freezes the threads one by one, in list order. An empty list submits a command that makes no
    // driver call.
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      threads.forEach(driver::freezeThread)
    }
  }

  @Throws(DebuggerCommandException::class)
  suspend fun unfreezeThread(thread: LLThread) {
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      driver.unfreezeThread(thread)
    }
  }

  @Throws(DebuggerCommandException::class)
  suspend fun unfreezeThreads(threads: List<LLThread>) {
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      threads.forEach(driver::unfreezeThread)
    }
  }

  @Throws(DebuggerCommandException::class)
  suspend fun freezeOtherThreads(thread: LLThread) {
    // The given thread is passed straight to the driver, which decides which other threads to
    // freeze.
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      driver.freezeOtherThreads(thread)
    }
  }

  @Throws(DebuggerCommandException::class)
  suspend fun unfreezeAllThreads(thread: LLThread) {
    // Takes a single thread and passes it unchanged to the driver.
    process.debuggerCommandExecutor.executeCommand(false) { driver: DebuggerDriver ->
      driver.unfreezeAllThreads(thread)
    }
  }
}
