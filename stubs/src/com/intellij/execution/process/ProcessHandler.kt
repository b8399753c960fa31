// Stand-in for the IntelliJ Platform's process handlers over java.lang.Process: listeners get the output and the end.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<*> = Key<Any>("stdout")
  @JvmField val STDERR: Key<*> = Key<Any>("stderr")
  @JvmField val SYSTEM: Key<*> = Key<Any>("system")
}

class ProcessEvent(source: ProcessHandler, val text: String? = null, val exitCode: Int = 0) : EventObject(source) {
  val processHandler: ProcessHandler get() = source as ProcessHandler
}

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessAdapter : ProcessListener

abstract class ProcessHandler : UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  @Volatile private var startNotified = false
  @Volatile private var terminating = false
  @Volatile private var exitCode: Int? = null

  protected abstract fun destroyProcessImpl()
  protected abstract fun detachProcessImpl()
  abstract fun detachIsDefault(): Boolean

  fun addProcessListener(listener: ProcessListener) { listeners.add(listener) }
  fun removeProcessListener(listener: ProcessListener) { listeners.remove(listener) }

  open fun startNotify() {
    if (startNotified) return
    startNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  fun destroyProcess() {
    if (terminating || isProcessTerminated) return
    terminating = true
    listeners.forEach { it.processWillTerminate(ProcessEvent(this), true) }
    destroyProcessImpl()
  }

  fun detachProcess() = detachProcessImpl()

  val isStartNotified: Boolean get() = startNotified
  val isProcessTerminated: Boolean get() = exitCode != null
  val isProcessTerminating: Boolean get() = terminating && exitCode == null
  fun getExitCode(): Int? = exitCode

  fun waitFor(): Boolean { terminated.await(); return true }
  fun waitFor(timeoutInMilliseconds: Long): Boolean = terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (this.exitCode != null) return
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    terminated.countDown()
  }
}

/** A handler of a real OS process: the start notification starts readers of its output and a waiter for its end. */
open class BaseProcessHandler<T : Process>(protected val myProcess: T, val commandLine: GeneralCommandLine?) : ProcessHandler() {
  fun getProcess(): T = myProcess

  override fun startNotify() {
    if (isStartNotified) return
    super.startNotify()
    val readers = listOf(myProcess.inputStream to ProcessOutputTypes.STDOUT, myProcess.errorStream to ProcessOutputTypes.STDERR).map { (stream, type) ->
      Thread({
        val reader = stream.reader(commandLine?.getCharset() ?: Charsets.UTF_8)
        val buffer = CharArray(8192)
        while (true) {
          val n = try { reader.read(buffer) } catch (e: java.io.IOException) { -1 }
          if (n < 0) break
          notifyTextAvailable(String(buffer, 0, n), type)
        }
      }, "process reader").apply { isDaemon = true; start() }
    }
    Thread({
      val code = myProcess.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(code)
    }, "process waiter").apply { isDaemon = true; start() }
  }

  override fun destroyProcessImpl() {
    myProcess.toHandle().descendants().forEach { it.destroy() }
    myProcess.destroy()
  }

  /**
   * Empty, so detaching reports nothing: listeners get no end, isProcessTerminated stays false and
   * waitFor() waits for the process itself. The platform's handler closes the streams and notifies
   * that the process was detached.
   */
  override fun detachProcessImpl() {}
  override fun detachIsDefault(): Boolean = false
}

open class OSProcessHandler(process: Process, commandLine: GeneralCommandLine?) : BaseProcessHandler<Process>(process, commandLine) {
  constructor(commandLine: GeneralCommandLine) : this(commandLine.createProcess(), commandLine)
}

open class CapturingProcessHandler(process: Process, commandLine: GeneralCommandLine?) : OSProcessHandler(process, commandLine) {
  constructor(commandLine: GeneralCommandLine) : this(commandLine.createProcess(), commandLine)

  private val runner by lazy { CapturingProcessRunner(this) }

  fun runProcess(): ProcessOutput = runner.runProcess()
  fun runProcess(timeoutInMilliseconds: Int): ProcessOutput = runner.runProcess(timeoutInMilliseconds)
  fun runProcessWithProgressIndicator(indicator: com.intellij.openapi.progress.ProgressIndicator): ProcessOutput = runner.runProcess(indicator, -1)
  fun runProcessWithProgressIndicator(indicator: com.intellij.openapi.progress.ProgressIndicator, timeoutInMilliseconds: Int): ProcessOutput =
    runner.runProcess(indicator, timeoutInMilliseconds)
}
