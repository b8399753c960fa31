/*
 * Function1 that hands a level, which its parameter type lets be null, to
 * setLLDBNatvisDiagnosticsLevel on the settings given at construction.
 */
package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel

internal class CidrDebuggerDataViewsLLDBNatvisDiagnosticsLevelSetter(private val receiver: CidrDebuggerSettings) :
    Function1<LLDBNatvisDiagnosticsLevel?, Unit> {
    override fun invoke(value: LLDBNatvisDiagnosticsLevel?) {
        return receiver.setLLDBNatvisDiagnosticsLevel(value)
    }
}
