package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Path

object OCCompilerBase {
  private val LOG = Logger.getInstance(OCCompilerBase::class.java)
  private const val TIMEOUT_MS = 60_000

  /**
   * Runs the compiler with [args] and collects its output.
   * @return the output, or null and the failure when the compiler could not be run or did not finish in time
   */
  @JvmStatic
  fun runProcess(environment: CidrToolEnvironment, executable: Path, args: List<String>): Pair<ProcessOutput?, ExecutionException?> {
    val commandLine = GeneralCommandLine(listOf(executable.toString()) + args)
    return try {
      val output = CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MS)
      if (output.isTimeout()) Pair.create(null, ExecutionException("Timed out: $commandLine")) else Pair.create(output, null)
    }
    catch (e: ExecutionException) {
      LOG.info("Cannot run $commandLine on ${environment.hostMachine.getHostId()}: ${e.message}")
      Pair.create(null, e)
    }
  }
}
