// Stand-in for the IntelliJ Platform's CapturingProcessRunner (ProcessOutput is in ProcessOutput.java).
package com.intellij.execution.process

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key

/** Runs a handler's process to its end (or the timeout, or the indicator's cancel) and collects what it printed. */
class CapturingProcessRunner(private val handler: ProcessHandler) {
  private val output = ProcessOutput()

  init {
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        when (outputType) {
          ProcessOutputTypes.STDOUT -> output.appendStdout(event.text)
          ProcessOutputTypes.STDERR -> output.appendStderr(event.text)
        }
      }

      override fun processTerminated(event: ProcessEvent) = output.setExitCode(event.exitCode)
    })
  }

  fun runProcess(): ProcessOutput = runProcess(-1)

  fun runProcess(timeoutInMilliseconds: Int): ProcessOutput {
    handler.startNotify()
    if (timeoutInMilliseconds <= 0) handler.waitFor()
    else if (!handler.waitFor(timeoutInMilliseconds.toLong())) {
      output.setTimeout()
      handler.destroyProcess()
      handler.waitFor()
    }
    return output
  }

  fun runProcess(indicator: ProgressIndicator, timeoutInMilliseconds: Int): ProcessOutput {
    handler.startNotify()
    val deadline = if (timeoutInMilliseconds > 0) System.currentTimeMillis() + timeoutInMilliseconds else Long.MAX_VALUE
    while (!handler.waitFor(10)) {
      if (indicator.isCanceled()) {
        output.setCancelled()
        break
      }
      if (System.currentTimeMillis() > deadline) {
        output.setTimeout()
        break
      }
    }
    if (!handler.isProcessTerminated) {
      handler.destroyProcess()
      handler.waitFor()
    }
    return output
  }
}
