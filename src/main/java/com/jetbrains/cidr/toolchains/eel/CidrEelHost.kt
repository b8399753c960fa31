/*
 * Presents an EelDescriptor as a HostMachine. Path strings are converted between local NIO form
 * and the descriptor's own form, and a failed conversion returns the input unchanged. The process
 * builder launches commands locally through GeneralCommandLine and picks a handler type from the
 * given parameters. Temporary directories come from the eel API, with the caller blocked until it
 * finishes. Killing a process tree, listing processes and sending signals all throw
 * UnsupportedOperationException.
 */
package com.jetbrains.cidr.toolchains.eel

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.eel.fs.getPath
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.asNioPath
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.eel.provider.utils.EelPathUtils
import com.intellij.util.system.OS
import com.jetbrains.cidr.NamedPipe
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.system.CidrProcessBuilder
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import com.jetbrains.cidr.system.RemoteUnixPipe
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.annotations.ApiStatus

/**
 * A thin wrapper that exposes an EelDescriptor as a HostMachine.
 */
@ApiStatus.Internal
class CidrEelHost(private val descriptor: EelDescriptor) : HostMachine {
  /**
   * Any descriptor other than LocalEelDescriptor counts as remote.
   */
  override fun isRemote(): Boolean = descriptor != LocalEelDescriptor

  override fun hasRemoteFS(): Boolean {
    return false
  }

  fun convertToRemote(localPath: String): String = try {
    Paths.get(localPath).asEelPath().toString()
  }
  catch (e: Exception) {
    // Control-flow exceptions such as cancellation are rethrown, and any other failure falls back
    // to the original string.
    rethrowControlFlowException(e)
    localPath
  }

  fun convertToLocal(absolutePath: String): String = try {
    // The string is read as a path in the descriptor's file system and then mapped back to an NIO
    // path.
    descriptor.getPath(absolutePath).asNioPath().toString()
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    absolutePath
  }

  /**
   * The when covers both EelOsFamily values, so every Posix family reports OS.Linux.
   */
  override fun getOs(): OS = when (descriptor.osFamily) {
    EelOsFamily.Posix -> OS.Linux
    EelOsFamily.Windows -> OS.Windows
  }


  override fun createProcessBuilder(): CidrProcessBuilder {
    return object : CidrProcessBuilder() {
      override fun build(
        cmd: GeneralCommandLine,
        parameters: CidrProcessBuilder.Parameters,
      ): BaseProcessHandler<*> {
        // When no working directory is set, a path-bound descriptor's rootPath becomes the
        // default. Other descriptors leave it unset.
        if (cmd.getWorkingDirectory() == null) {
          (descriptor as? EelPathBoundDescriptor)?.rootPath?.let {
            cmd.withWorkingDirectory(it)
          }
        }
        val process = cmd.createProcess()
        // Checks run in order. With isEmulateTerminal and isColored both true, the terminal
        // handler wins. Colored and captured output share one handler type.
        val handler = when {
          parameters.isEmulateTerminal -> LocalHost.TerminalEmulatorOSProcessHandler(process, cmd)
          parameters.isColored -> LocalHost.ParameterizedCapturingProcessHandler(process, cmd, parameters)
          parameters.isCapturedOutput -> LocalHost.ParameterizedCapturingProcessHandler(process, cmd, parameters)
          else -> LocalHost.ParameterizedOSProcessHandler(process, cmd, parameters)
        }
        // The pty flag is recorded whichever handler type was chosen.
        CidrRunProcessUtil.setHasPty(handler, parameters.isPty)
        return handler
      }
    }
  }

  override fun destroyProcess(handler: BaseProcessHandler<*>) {
    // destroyProcess is the only termination this host supports.
    handler.destroyProcess()
  }

  override fun killProcessTree(handler: BaseProcessHandler<*>) {
    throw UnsupportedOperationException("killProcessTree is not supported for now by eel")
  }

  override fun getProcessList(): MutableList<ProcessInfo> =
    throw UnsupportedOperationException("getProcessList is not supported for now by eel")

  override fun sendSignal(pid: Int, signalName: String): Int =
    throw UnsupportedOperationException("sendSignal is not supported for now by eel")

  override fun getPath(first: String, vararg more: String): Path =
    Paths.get(Paths.get(first, *more).asEelPath().toString())

  override fun toCanonicalPath(paths: List<String?>, resolveSymlink: Boolean): Array<String> =
    paths.filterNotNull().map { NioPathUtil.toCanonicalPath(Paths.get(it)) }.toTypedArray()

  /**
   * Every call makes a new directory with the prefix "eel-temp".
   */
  override fun getTempDirectory(): Path = createTempDirectory("eel-temp", null)

  override fun createTempDirectory(prefix: String, suffix: String?): Path =
    runBlockingMaybeCancellable {
      val api = descriptor.toEelApi()
      // A null suffix is passed on as an empty string.
      EelPathUtils.createTemporaryDirectory(api, prefix, suffix ?: "")
    }

  override fun openNamedPipe(): NamedPipe = RemoteUnixPipe(this)

  override fun resolvePath(file: Path): File = file.toFile()

  override fun resolvePath(file: File): File = file

  override fun resolveAndCache(paths: MutableList<String?>): List<String> =
    paths.filterNotNull().map { convertToLocal(it) }

  override fun getName(): String = descriptor.name
  /**
   * The host ID is simply the descriptor's toString.
   */
  override fun getHostId(): String = descriptor.toString()
}
