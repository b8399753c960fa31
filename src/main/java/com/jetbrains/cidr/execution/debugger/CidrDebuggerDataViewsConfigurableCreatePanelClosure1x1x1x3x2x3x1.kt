package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel

internal class CidrDebuggerDataViewsConfigurableCreatePanelClosure1x1x1x3x2x3x1(private val receiver: CidrDebuggerSettings) :
    Function0<LLDBNatvisDiagnosticsLevel> {
    override fun invoke(): LLDBNatvisDiagnosticsLevel {
        return receiver.getLLDBNatvisDiagnosticsLevel()
    }
}
