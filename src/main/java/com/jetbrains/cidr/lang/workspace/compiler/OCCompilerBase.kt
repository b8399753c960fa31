package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

object OCCompilerBase {
  private val LOG = Logger.getInstance(OCCompilerBase::class.java)
  /**
   * 60 seconds; a run that takes longer counts as a failure, not as output.
   */
  private const val TIMEOUT_MS = 60_000

  /**
   * Runs the compiler with [args] (in [workingDir], if given) and collects its output.
   * @return the output, or null and the failure when the compiler could not be run or did not finish in time
   */
  @JvmStatic
  @JvmOverloads
  fun runProcess(environment: CidrToolEnvironment, executable: Path, args: List<String>,
                 workingDir: File? = null): Pair<ProcessOutput?, ExecutionException?> {
    val commandLine = GeneralCommandLine(listOf(executable.toString()) + args).withWorkDirectory(workingDir)
    return try {
      val output = CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MS)
      // A timed-out run gives no output at all, even partial, so callers never parse truncated
      // text.
      if (output.isTimeout()) Pair.create(null, ExecutionException("Timed out: $commandLine")) else Pair.create(output, null)
    }
    catch (e: ExecutionException) {
      // Only start failures are caught here. They are logged at info level and returned, not
      // thrown.
      LOG.info("Cannot run $commandLine on ${environment.hostMachine.getHostId()}: ${e.message}")
      Pair.create(null, e)
    }
  }
}
