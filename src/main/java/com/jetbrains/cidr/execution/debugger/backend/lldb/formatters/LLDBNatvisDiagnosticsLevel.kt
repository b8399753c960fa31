/*
 * Lists the Natvis diagnostics levels, each pairing localized display text with the integer that
 * is sent to the LLDB renderers.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.jetbrains.cidr.execution.CidrDebuggerBundle
import org.jetbrains.annotations.Nls

enum class LLDBNatvisDiagnosticsLevel(
  @Nls val description: String,
  val level: Int,
) {
  DISABLED(CidrDebuggerBundle.message("LLDBNatvisDiagnosticsLevel.description.disabled"), 0),
  ERRORS_ONLY(CidrDebuggerBundle.message("LLDBNatvisDiagnosticsLevel.description.errors.only"), 1),
  VERBOSE(CidrDebuggerBundle.message("LLDBNatvisDiagnosticsLevel.description.verbose"), 2);

  /**
   * Lists and combo boxes show the localized description instead of the constant name.
   */
  override fun toString(): @Nls String = description
}
