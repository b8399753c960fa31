package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Sets up a debug process when its debugger has started, before the program runs; its commands to the driver run
 * before the program's first stop is handled.
 */
interface CidrDebugProcessConfigurator {
  /**
   * Commands sent to the driver from here run before the program's first stop is handled.
   */
  fun configure(process: CidrDebugProcess)

  companion object {
    // @JvmField lets Java read EP_NAME as a plain static field, with no Companion accessor.
    @JvmField
    val EP_NAME: ExtensionPointName<CidrDebugProcessConfigurator> = ExtensionPointName.create("cidr.debugger.debugProcessConfigurator")
  }
}
