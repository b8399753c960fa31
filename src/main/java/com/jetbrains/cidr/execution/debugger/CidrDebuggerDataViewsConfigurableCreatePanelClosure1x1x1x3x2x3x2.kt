package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel

internal class CidrDebuggerDataViewsConfigurableCreatePanelClosure1x1x1x3x2x3x2(private val receiver: CidrDebuggerSettings) :
    Function1<LLDBNatvisDiagnosticsLevel?, Unit> {
    override fun invoke(p1: LLDBNatvisDiagnosticsLevel?) {
        return receiver.setLLDBNatvisDiagnosticsLevel(p1)
    }
}
