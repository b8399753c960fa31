/*
 * Loads Natvis files into LLDB by sending one jb_renderers_load command per path, with the path in
 * double quotes; an empty list sends nothing.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader

object LLDBNatvisLoader : NatvisLoader {
  override fun loadNatvisFiles(driver: DebuggerDriver, natvisPaths: List<String>) {
    for (natvisPath in natvisPaths) {
      driver.executeInterpreterCommand(-1L, -1, "jb_renderers_load natvis \"$natvisPath\"")
    }
  }
}
