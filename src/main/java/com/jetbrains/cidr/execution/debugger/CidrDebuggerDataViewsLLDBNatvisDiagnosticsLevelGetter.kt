/*
 * Function0 that gives the wrapped settings' current Natvis diagnostics level; it caches nothing,
 * so each call sees the value from the latest setLLDBNatvisDiagnosticsLevel call.
 */
package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel

internal class CidrDebuggerDataViewsLLDBNatvisDiagnosticsLevelGetter(private val receiver: CidrDebuggerSettings) :
    Function0<LLDBNatvisDiagnosticsLevel> {
    override fun invoke(): LLDBNatvisDiagnosticsLevel {
        return receiver.getLLDBNatvisDiagnosticsLevel()
    }
}
