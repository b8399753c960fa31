// Stand-in for the IntelliJ Platform's debug sessions: XDebuggerManager starts a session with a process starter; the
// session is paused at a suspend context that its debug process reports, resumed, and stopped; listeners hear of it.
// Its views are rebuilt when the settings change; its messages are balloons (notifications).
package com.intellij.xdebugger

import com.intellij.execution.ExecutionException
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CopyOnWriteArrayList

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionStopped() {}
  fun settingsChanged() {}
}

abstract class XDebugProcess(val session: XDebugSession) {
  abstract fun resume(context: XSuspendContext?)
  abstract fun stop()
}

abstract class XDebugProcessStarter {
  @Throws(ExecutionException::class)
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XDebugSession(val project: Project) {
  lateinit var debugProcess: XDebugProcess
    internal set
  @Volatile var suspendContext: XSuspendContext? = null
    private set
  @Volatile var isStopped: Boolean = false
    private set
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()

  val isSuspended: Boolean get() = suspendContext != null
  val currentStackFrame: XStackFrame? get() = suspendContext?.activeExecutionStack?.topFrame

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners.add(listener)
  }

  /** Adds a listener until [parentDisposable] is disposed. */
  fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** Shows the values again, as the settings now say. */
  fun rebuildViews() {
    listeners.forEach { it.settingsChanged() }
  }

  /** Shows a message of the debugger in a balloon. */
  fun reportMessage(message: String, type: MessageType) {
    Notification("Debugger messages", "", message, type.toNotificationType()).notify(project)
  }

  /** The process stopped: the session shows where. */
  fun positionReached(suspendContext: XSuspendContext) {
    this.suspendContext = suspendContext
    listeners.forEach { it.sessionPaused() }
  }

  fun sessionResumed() {
    suspendContext = null
  }

  fun resume() {
    val context = suspendContext ?: return
    sessionResumed()
    debugProcess.resume(context)
  }

  fun stop() {
    val process = synchronized(this) {
      if (isStopped) return
      isStopped = true
      if (::debugProcess.isInitialized) debugProcess else null
    }
    suspendContext = null
    process?.stop()
    listeners.forEach { it.sessionStopped() }
  }

  companion object {
    @JvmField
    val DATA_KEY: DataKey<XDebugSession> = DataKey.create("xdebugger.session")
  }
}

@Service(Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) : Disposable {
  val breakpointManager: XBreakpointManager = XBreakpointManager()
  @Volatile var currentSession: XDebugSession? = null
    private set

  @Throws(ExecutionException::class)
  fun startSession(starter: XDebugProcessStarter): XDebugSession {
    // Only one session runs in this stub, so starting one stops the last; the platform keeps
    // several sessions side by side and only changes which is current.
    currentSession?.stop()
    val session = XDebugSession(project)
    val process = starter.start(session)
    synchronized(session) {
      session.debugProcess = process
      if (session.isStopped) process.stop() // it ended while it started
    }
    currentSession = session
    return session
  }

  override fun dispose() {
    currentSession?.stop()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
