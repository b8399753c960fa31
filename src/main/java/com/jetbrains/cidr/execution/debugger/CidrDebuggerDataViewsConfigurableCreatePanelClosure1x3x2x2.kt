package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsConfigurableCreatePanelClosure1x3x2x2(private val receiver: CidrDebuggerSettings) :
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        return receiver.setShowFrameFunctionParameterTypes(p1)
    }
}
