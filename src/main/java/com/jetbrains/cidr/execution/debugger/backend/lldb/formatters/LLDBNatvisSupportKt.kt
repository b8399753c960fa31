@file:JvmName("LLDBNatvisSupportKt")

package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver

@Deprecated("Manual natvis initialization is deprecated.")
fun initializeNatvis(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel) {
  initializeNatvisAndCheckOutput(driver, diagnosticsLevel)
}


fun initializeNatvisAndCheckOutput(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel): Boolean {
  driver as LLDBDriver

  val commandContext: DebuggerCommandContext = DebuggerCommandContext.Builder()
    .withoutExecutionContext()
    .build()

  driver.executeDebuggerCommandWithOutput(commandContext, "command script import renderers.jb_lldb_logging_manager")
  driver.executeDebuggerCommandWithOutput(commandContext, "jb_renderers_set_diagnostics_level ${diagnosticsLevel.level}")

  val initializationOutput = driver.executeDebuggerCommandWithOutput(
    commandContext,
    "command script import renderers.jb_lldb_declarative_formatters",
  )
  if (initializationOutput.error.isNotEmpty()) {
    CidrLogService.LOG.error("Failed to initialize declarative formatters for Natvis")
    return false
  }

  val natvisLoadingOutput = driver.executeDebuggerCommandWithOutput(
    commandContext,
    "jb_renderers_loaders_add natvis renderers.jb_lldb_natvis_loader natvis_loader",
  )
  if (natvisLoadingOutput.error.isNotEmpty()) {
    CidrLogService.LOG.error("Failed to initializer natvis loader")
    return false
  }

  driver.setNatvisEnabled(true)

  return true
}

fun loadNatvisFiles(driver: DebuggerDriver, natvisFilesList: List<String>) {
  if (natvisFilesList.isEmpty()) return

  driver as LLDBDriver
  driver.natvisLoader.loadNatvisFiles(driver, natvisFilesList)
}
