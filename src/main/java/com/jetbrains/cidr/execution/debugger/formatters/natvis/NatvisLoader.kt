package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver

/**
 * Loads natvis files into a debugger.
 */
interface NatvisLoader {
  /**
   * Takes file paths as strings, as the providers give them.
   */
  fun loadNatvisFiles(driver: DebuggerDriver, natvisPaths: List<String>)
}
