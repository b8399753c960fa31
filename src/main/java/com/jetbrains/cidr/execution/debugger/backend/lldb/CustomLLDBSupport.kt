@file:JvmName("CustomLLDBSupportKt")

package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.NioFiles
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

// The LLDB frontend with a custom LLDB: the folder of that LLDB's library takes the place of the bundled one.

private val TEMP_FILES = Key.create<List<Path>>("lldb.custom.tempFiles")

/** The frontend loads `liblldb.so`: a temp folder holds that name, linked to the library in [customLldbPath]. */
@Throws(ExecutionException::class)
fun initCustomLinuxLldb(commandLine: GeneralCommandLine, customLldbPath: String) {
  // Of several matching files (e.g. liblldb.so and liblldb.so.15) the least by path is taken; a
  // missing or unreadable folder makes listFiles return null, which also ends in the error.
  val library = File(customLldbPath).listFiles { f -> f.name.startsWith("liblldb") && f.name.contains(".so") }?.minOrNull()
                ?: throw ExecutionException(LLDBBundle.message("error.lldb.library.not.found", customLldbPath))
  val folder = Files.createTempDirectory("custom-lldb")
  // The link points to an absolute path, so it resolves whatever the frontend's working directory
  // is.
  Files.createSymbolicLink(folder.resolve("liblldb.so"), library.toPath().toAbsolutePath())
  // Recorded so that deleteTempFiles can remove the folder later.
  commandLine.putUserData(TEMP_FILES, listOf(folder))
  // Takes the place of any inherited LD_LIBRARY_PATH, so the loader looks in this folder alone.
  commandLine.getEnvironment()["LD_LIBRARY_PATH"] = folder.toString()
}

/** The frontend loads LLDB.framework from [customLldbPath]. */
fun initCustomMacLldb(commandLine: GeneralCommandLine, customLldbPath: String) {
  // Takes the place of any inherited DYLD_FRAMEWORK_PATH.
  commandLine.getEnvironment()["DYLD_FRAMEWORK_PATH"] = customLldbPath
}

fun deleteTempFiles(commandLine: GeneralCommandLine?) {
  // Does nothing for null, or for a command line that has no temp files.
  commandLine?.getUserData(TEMP_FILES)?.forEach(NioFiles::deleteRecursively)
}

fun registerTempFilesCleanupOnExit(commandLine: GeneralCommandLine, handler: ProcessHandler) {
  // Only command lines set up by initCustomLinuxLldb have files to remove.
  if (commandLine.getUserData(TEMP_FILES) == null) return
  handler.addProcessListener(object : ProcessListener {
    // The folder goes once the frontend has exited and can no longer load from it.
    override fun processTerminated(event: ProcessEvent) = deleteTempFiles(commandLine)
  })
}
