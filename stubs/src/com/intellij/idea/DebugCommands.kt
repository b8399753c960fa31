// The launcher's debug commands: `break FILE:LINE`, `debug EXECUTABLE [ARGS…]` (a session through the product's LLDB
// driver configuration; each stop is printed), `continue`, `threads` and `select TID…` (the Threads view and its
// selection), and `console CMD` (a command to the debugger, as its console sends it).
package com.intellij.idea

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XExecutionStack
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.RunParameters
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import java.nio.file.Path

object DebugCommands {
  private const val WAIT_MS = 10_000L

  /** The ids of the threads selected in the Threads view. */
  @Volatile private var selected: List<Long> = emptyList()

  fun breakpoint(project: Project, location: String) {
    val (path, line) = location.split(':').let { it[0] to it[1].toInt() }
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(OpenFileCommand.file(project, path), line - 1)
  }

  fun debug(project: Project, command: List<String>) {
    val directory = Path.of(project.getBasePath()!!)
    val commandLine = GeneralCommandLine(listOf(directory.resolve(command[0]).normalize().toString()) + command.drop(1)).withWorkingDirectory(directory)
    val configuration = LLDBDriverConfiguration()
    println(listOfNotNull(configuration.driverName, configuration.readVersion()).joinToString(" "))
    selected = emptyList()
    val session = XDebuggerManager.getInstance(project).startSession(object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        session.addSessionListener(object : XDebugSessionListener {
          override fun sessionPaused() = println("Stopped: ${session.suspendContext?.activeExecutionStack?.displayName}")
          override fun sessionStopped() = println("Debug session ended")
        })
        return CidrDebugProcess(RunParameters(commandLine, configuration), session).also { it.start() }
      }
    })
    awaitPause(session)
  }

  fun resume(project: Project) {
    val session = session(project)
    session.resume()
    awaitPause(session)
  }

  private fun awaitPause(session: XDebugSession) {
    val deadline = System.currentTimeMillis() + WAIT_MS
    while (!session.isSuspended && !session.isStopped && System.currentTimeMillis() < deadline) Thread.sleep(20)
    if (!session.isSuspended && !session.isStopped) println("Running")
  }

  /** Prints the threads: `*` marks the current one; the product's presentation marks the frozen ones. */
  fun threads(project: Project) {
    val session = session(project)
    val current = session.getCidrCurrentStackFrame()?.thread ?: return println("Running")
    for (stack in session.suspendContext!!.executionStacks) {
      val thread = (stack.topFrame as? CidrStackFrame)?.thread
      println((if (thread == current) "* " else "  ") + stack.displayName + if (thread?.id in selected) " [selected]" else "")
    }
  }

  fun select(project: Project, ids: List<Long>) {
    session(project)
    selected = ids
  }

  /** The execution stacks of the selected threads, for the data context of the Threads view's actions. */
  fun selectedStacks(session: XDebugSession): List<XExecutionStack>? {
    if (selected.isEmpty() || !session.isSuspended) return null
    return session.suspendContext!!.executionStacks.filter { (it.topFrame as? CidrStackFrame)?.thread?.id in selected }
  }

  fun console(project: Project, command: String) {
    val session = session(project)
    val frame = session.getCidrCurrentStackFrame()
    var output = ""
    session.getCidrDebugProcess()!!.postCommand { driver ->
      output = driver.executeInterpreterCommand(frame?.thread?.id ?: -1, frame?.frame?.index ?: -1, command)
    }.join()
    print(output)
  }

  private fun session(project: Project): XDebugSession =
    XDebuggerManager.getInstance(project).currentSession?.takeUnless { it.isStopped } ?: throw IllegalStateException("no debug session")
}
