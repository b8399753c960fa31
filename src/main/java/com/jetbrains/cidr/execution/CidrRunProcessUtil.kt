package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager

object CidrRunProcessUtil {
  /**
   * Runs the command to its end, cancelled with the current progress, and gives the first line it printed (null if none).
   */
  @JvmStatic
  @Throws(ExecutionException::class)
  fun readOneLineWithProgress(commandLine: GeneralCommandLine, timeoutMillis: Int): String? {
    // Outside a progress an empty indicator is used, so the run ends only by itself or by the
    // timeout.
    val indicator = ProgressManager.getInstance().getProgressIndicator() ?: EmptyProgressIndicator()
    val output = CapturingProcessRunner(CapturingProcessHandler(commandLine)).runProcess(indicator, timeoutMillis)
    // A timeout throws instead of giving the partial output.
    if (output.isTimeout()) throw ExecutionException("${commandLine.getExePath()} did not answer in $timeoutMillis ms")
    // Only stdout is read, whatever the exit code.
    return output.getStdoutLines().firstOrNull()
  }
}
