/*
 * Runs a debug session through a driver. start creates the driver with the handler, starts its
 * process, connects, runs the configurators and launches the program. Driver commands go through
 * DebuggerCommandExecutor, whose single thread runs them in the order they were submitted. The
 * handler turns driver events into session events, and a stop's thread list is fetched on that
 * same thread. stop posts an abort, shuts the executor down and disposes processDisposable, which
 * also drops the session listener.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.system.CpuArch
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.frame.ThreadsActionsProvider
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.actions.CidrFreezeInactiveThreadsAmongSelectedHandler
import com.jetbrains.cidr.execution.debugger.actions.CidrFreezeOtherThreadsHandler
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import kotlinx.coroutines.future.await
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/**
 * A debug session's process, run by a debugger driver. The driver's commands run one after another on the process's
 * command thread. The Threads view's freeze actions are served by the process's handlers. The registered
 * [CidrDebugProcessConfigurator]s set the process up when the debugger has started.
 */
class CidrDebugProcess(val runParameters: RunParameters, session: XDebugSession) : XDebugProcess(session), ThreadsActionsProvider,
                                                                                 UserDataHolder by UserDataHolderBase() {
  val project: Project get() = session.project
  /** Disposed when the process stops. */
  val processDisposable: Disposable = Disposer.newDisposable("CidrDebugProcess")
  /**
   * Volatile because it is set from any thread and read in the settings listener; a new handler
   * replaces the old one.
   */
  @Volatile private var hexChangedHandler: HexChangedHandler? = null
  val debuggerCommandExecutor: DebuggerCommandExecutor = DebuggerCommandExecutor()
  val threadFreezer: CidrThreadFreezer = CidrThreadFreezer(this, supportsFreezeSingleThread = true, supportsFreezeOtherThreads = true)
  /**
   * Set only by start, so stop checks isInitialized and still works after start fails early.
   */
  private lateinit var driver: DebuggerDriver
  private lateinit var frontend: ProcessHandler

  override val freezeOtherThreadsHandler: DebuggerActionHandler get() = CidrFreezeOtherThreadsHandler
  override val freezeInactiveThreadsAmongSelectedHandler: DebuggerActionHandler get() = CidrFreezeInactiveThreadsAmongSelectedHandler

  /** A command to the driver. */
  fun interface DebuggerCommand {
    @Throws(DebuggerCommandException::class)
    fun run(driver: DebuggerDriver)
  }

  /** A command that updates what the session's views show. */
  fun interface DebuggerUIUpdateCommand : DebuggerCommand

  /** Told when the debugger's settings change, to follow the hex settings. */
  interface HexChangedHandler {
    fun handleHexChanged()
  }

  fun setHexChangedHandler(handler: HexChangedHandler) {
    hexChangedHandler = handler
  }

  /**
   * The listener is tied to processDisposable, so disposing it in stop removes the listener.
   */
  init {
    session.addSessionListener(object : XDebugSessionListener {
      override fun settingsChanged() {
        hexChangedHandler?.handleHexChanged()
      }
    }, processDisposable)
  }

  /** Runs the driver's commands on the command thread. */
  inner class DebuggerCommandExecutor {
    /**
     * One thread, so commands run one at a time in submit order; it is a daemon, so it does not
     * keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "debugger commands").apply { isDaemon = true } }

    /**
     * The driver is read when the command runs, so commands need start to have set it first.
     */
    fun <T> submit(command: (DebuggerDriver) -> T): CompletableFuture<T> = CompletableFuture.supplyAsync({ command(driver) }, executor)

    /** Runs the command and waits for it; with [requireSuspended], only while the session is paused. */
    @Throws(DebuggerCommandException::class)
    suspend fun executeCommand(requireSuspended: Boolean, command: (DebuggerDriver) -> Unit) {
      // The suspension check is made at call time, not when the command later runs.
      if (requireSuspended && !session.isSuspended) throw DebuggerCommandException(CidrDebuggerBundle.message("debug.process.running"))
      // Suspends until the command has run, and throws the command's failure from here.
      submit(command).await()
    }

    /**
     * Queued commands still run, but later submits are rejected.
     */
    internal fun shutdown() = executor.shutdown()
  }

  /**
   * The future completes once the command has run on the command thread.
   */
  fun postCommand(command: DebuggerCommand): CompletableFuture<Unit> = debuggerCommandExecutor.submit { command.run(it) }

  /** Starts the debugger and, in it, the program with the line breakpoints of the project. */
  @Throws(ExecutionException::class)
  fun start() {
    val configuration = runParameters.debuggerDriverConfiguration
    // E.g. CpuArch.ARM64 gives ARM64; a CPU the enum does not list gives UNKNOWN.
    val architecture = ArchitectureType.forVmCpuArch(CpuArch.CURRENT)
    try {
      // handler is a property set during construction, so it exists by the time start runs.
      driver = configuration.createDriver(handler, architecture)
      frontend = configuration.createDebugProcessHandler(configuration.createDriverCommandLine(driver, architecture))
      // The listener is added before startNotify, so it also gets output from the very start.
      frontend.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          // Each stderr chunk is logged as a warning without its trailing line end.
          if (outputType == ProcessOutputTypes.STDERR) CidrDebuggerLog.LOG.warn(event.text!!.trimEnd())
        }
      })
      frontend.startNotify()
      driver.connect(frontend)
      // Each registered configurator gets this process after the driver connects and before the
      // program is launched.
      CidrDebugProcessConfigurator.EP_NAME.extensionList.forEach { it.configure(this) }
      // Breakpoint lines are 0-based in the IDE, so the driver gets line + 1: a breakpoint on the
      // first line is sent as 1.
      val breakpoints = XDebuggerManager.getInstance(project).breakpointManager.lineBreakpoints.map { it.file.path to it.line + 1 }
      driver.launch(runParameters.commandLine, breakpoints)
    }
    catch (e: Exception) {
      // Whatever was set up is stopped; an ExecutionException is rethrown as it is, and anything
      // else is wrapped with its message and cause.
      stop()
      throw e as? ExecutionException ?: ExecutionException(e.message, e)
    }
  }

  override fun resume(context: XSuspendContext?) {
    // Resuming is asynchronous and a failure is only logged; the session learns that the program
    // runs through handleRunning.
    postCommand { it.resume() }.whenComplete { _, e -> if (e != null) CidrDebuggerLog.LOG.warn("Cannot resume", e) }
  }

  override fun stop() {
    // The abort is posted only when a driver exists. Once it ends or fails, the frontend gets
    // FRONTEND_EXIT_MS to exit and is then killed.
    if (::driver.isInitialized) postCommand { it.abort() }.whenComplete { _, _ ->
      if (::frontend.isInitialized && !frontend.waitFor(FRONTEND_EXIT_MS)) frontend.destroyProcess()
    }
    // Shutting down right after posting still lets the queued abort run.
    debuggerCommandExecutor.shutdown()
    Disposer.dispose(processDisposable)
  }

  private val handler = object : DebuggerDriver.Handler {
    override fun handleStopped(thread: LLThread, frame: LLFrame, reason: String) {
      // A stop reported after the session has ended is ignored.
      if (!session.isStopped) session.positionReached(SuspendContext(ExecutionStack(thread, frame)))
    }

    override fun handleRunning() = session.sessionResumed()

    override fun handleExited(exitCode: Int) = session.stop()
  }

  private inner class SuspendContext(override val activeExecutionStack: ExecutionStack) : XSuspendContext() {
    /**
     * Each read blocks the caller until the command thread has asked the driver for all threads; a
     * failure surfaces from join.
     */
    override val executionStacks: List<XExecutionStack>
      get() = debuggerCommandExecutor.submit { it.getThreads() }.join().map { (thread, frame) -> ExecutionStack(thread, frame) }
  }

  /** A thread, shown by its id, top frame and whether it is frozen. */
  private inner class ExecutionStack(thread: LLThread, frame: LLFrame) : XExecutionStack(presentation(thread, frame)) {
    override val topFrame: CidrStackFrame = CidrStackFrame(this@CidrDebugProcess, thread, frame)
  }

  private companion object {
    const val FRONTEND_EXIT_MS = 3000L
  }

  /**
   * E.g. `thread 3 in main at a.cpp:12 (frozen)`; the function or location part is left out when
   * the frame lacks it.
   */
  private fun presentation(thread: LLThread, frame: LLFrame): String = buildString {
    append("thread ${thread.id}")
    frame.function?.let { append(" in $it") }
    frame.file?.let { append(" at ${File(it).name}:${frame.line}") }
    if (thread.isFrozen) append(" (frozen)")
  }
}

/**
 * Null when the session's process is not a CidrDebugProcess.
 */
fun XDebugSession.getCidrDebugProcess(): CidrDebugProcess? = debugProcess as? CidrDebugProcess

fun XDebugSession.getCidrCurrentStackFrame(): CidrStackFrame? = currentStackFrame as? CidrStackFrame
