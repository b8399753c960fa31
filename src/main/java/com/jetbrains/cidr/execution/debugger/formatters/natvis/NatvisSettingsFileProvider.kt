package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

/**
 * The `.natvis` files in the custom locations of the Data Views page ([NatvisSettings]).
 */
class NatvisSettingsFileProvider : NatvisFileProvider {
  /**
   * Folders that no longer exist add nothing, as findNatvisFiles returns an empty list for them.
   */
  override fun getNatvisPaths(process: CidrDebugProcess): List<String> =
    NatvisSettings.getInstance().searchPaths.flatMap { findNatvisFiles(it) }
}
