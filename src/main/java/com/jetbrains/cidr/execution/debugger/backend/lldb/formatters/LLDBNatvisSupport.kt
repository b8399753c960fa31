/*
 * Sets up Natvis rendering for LLDB debug processes. If the LLDB configuration allows Natvis but
 * the global setting is off, only the enable suggestion is offered. Otherwise the renderer scripts
 * are initialized, hex formatting state is pushed to the backend, and Natvis files from all
 * providers are loaded, each step posted to the process as a command. HexBackendStateManager
 * remembers the hex options the backend last accepted and resends the settings whenever they
 * differ on a hex toggle or a pause. The top-level functions issue the LLDB command sequence and
 * cast the driver to LLDBDriver.
 */
@file:JvmName("LLDBNatvisSupportKt")

package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.MessageType
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisFileProvider
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver

class LLDBNatvisSupport : CidrDebugProcessConfigurator {
  override fun configure(process: CidrDebugProcess) {
    // Processes using other drivers are left unchanged.
    val configuration = process.runParameters.debuggerDriverConfiguration as? LLDBDriverConfiguration ?: return
    if (configuration.natvisMode == LLDBDriverConfiguration.NatvisMode.DISABLED) return

    val settings = CidrDebuggerSettings.getInstance()
    // With Natvis off globally, only the suggestion is checked; the renderer setup below is
    // skipped.
    if (!settings.isLLDBNatvisRenderersEnabled) {
      process.project.service<LLDBNatvisSuggestionService>().checkNatvisFilesAndSuggestEnablingNatvis(process)
      return
    }

    process.putUserData(CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES, true)
    process.putUserData(CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT, true)
    // The level is read here, at configure time, and captured by the posted command.
    val diagnosticsLevel: LLDBNatvisDiagnosticsLevel = settings.lldbNatvisDiagnosticsLevel
    // On failure, a null or empty custom path selects the bundled-LLDB error message; any other
    // path selects the custom-LLDB one.
    process.postCommand { driver ->
      if (!initializeNatvisAndCheckOutput(driver, diagnosticsLevel)) {
        val customLLDBPath = configuration.customLLDBPath
        if (customLLDBPath.isNullOrEmpty()) {
          process.session.reportMessage(CidrDebuggerBundle.message("LLDBNatvis.error.cannotInitialize.bundledLLDB"), MessageType.ERROR)
        }
        else {
          process.session.reportMessage(CidrDebuggerBundle.message("LLDBNatvis.error.cannotInitialize.customLLDB"), MessageType.ERROR)
        }
      }
    }

    val hexStateManager = HexBackendStateManager(process, settings)
    // The manager is registered both as a session listener (pauses) and as the hex handler
    // (toggles); the listener is tied to processDisposable.
    process.session.addSessionListener(hexStateManager, process.processDisposable)
    process.setHexChangedHandler(hexStateManager)

    // The lastApplied fields stay false until this request completes, so a pause before then can
    // trigger a second send.
    hexStateManager.sendSetRequest(settings.isHexFormattingEnabled, settings.isHexAsSecondaryFormattingEnabled)

    process.postCommand { driver ->
      val natvisPaths = runReadActionBlocking {
        NatvisFileProvider.getNatvisPathsFromAllExtensions(process)
      }

      loadNatvisFiles(driver, natvisPaths)
    }
  }

  private class HexBackendStateManager(
    private val process: CidrDebugProcess,
    private val settings: CidrDebuggerSettings,
  ) : CidrDebugProcess.HexChangedHandler, XDebugSessionListener {
    @Volatile private var lastAppliedValueHex: Boolean = false
    @Volatile private var lastAppliedValueHexSecondary: Boolean = false

    override fun handleHexChanged() {
      synchronizeState()
    }

    override fun sessionPaused() {
      synchronizeState()
    }

    private fun synchronizeState() {
      val lastAppliedHex = lastAppliedValueHex
      val lastAppliedHexSecondary = lastAppliedValueHexSecondary
      val globalHexEnabled: Boolean = settings.isHexFormattingEnabled
      val globalHexShowBoth: Boolean = settings.isHexAsSecondaryFormattingEnabled

      // Example: the backend last got (true, false) and the settings are now (true, true); the
      // second value differs, so (true, true) is sent. Equal pairs send nothing.
      if (lastAppliedHex != globalHexEnabled || lastAppliedHexSecondary != globalHexShowBoth) {
        sendSetRequest(globalHexEnabled, globalHexShowBoth)
      }
    }

    fun sendSetRequest(hexEnabled: Boolean, hexShowBoth: Boolean) {
      // The applied values are recorded only after the command's future completes, then the views
      // are rebuilt on the UI thread so values re-render.
      process.postCommand(CidrDebugProcess.DebuggerUIUpdateCommand { driver ->
        setGlobalHex(driver, hexEnabled, hexShowBoth)
      }).thenAccept {
        lastAppliedValueHex = hexEnabled
        lastAppliedValueHexSecondary = hexShowBoth

        ApplicationManager.getApplication().invokeLater { process.session.rebuildViews() }
      }
    }

    private fun setGlobalHex(driver: DebuggerDriver, hexEnabled: Boolean, hexShowBoth: Boolean) {
      // Booleans become 1 or 0 as arguments to the renderer command.
      val globalHexEnabled = if (hexEnabled) 1 else 0
      val globalHexShowBoth = if (hexShowBoth) 1 else 0
      driver.executeInterpreterCommand(
        -1L,
        -1,
        "jb_renderers_set_global_hex $globalHexEnabled $globalHexShowBoth",
      )
      driver.executeInterpreterCommand(-1L, -1, "script")
    }
  }
}

@Deprecated("Manual natvis initialization is deprecated.")
fun initializeNatvis(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel) {
  initializeNatvisAndCheckOutput(driver, diagnosticsLevel)
}


/**
 * The logging manager is imported and the diagnostics level set before the formatters are
 * imported. Only the formatter import and the natvis loader registration are checked: non-empty
 * error output logs the failure and returns false, leaving Natvis disabled on the driver.
 */
fun initializeNatvisAndCheckOutput(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel): Boolean {
  // Any non-LLDB driver throws ClassCastException here.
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

  // The driver is marked Natvis-enabled only after both checked steps succeed.
  driver.setNatvisEnabled(true)

  return true
}

fun loadNatvisFiles(driver: DebuggerDriver, natvisFilesList: List<String>) {
  // Returning before the cast means an empty list never fails, even for a non-LLDB driver.
  if (natvisFilesList.isEmpty()) return

  driver as LLDBDriver
  // Loading is delegated to the loader held by the LLDB driver.
  driver.natvisLoader.loadNatvisFiles(driver, natvisFilesList)
}
