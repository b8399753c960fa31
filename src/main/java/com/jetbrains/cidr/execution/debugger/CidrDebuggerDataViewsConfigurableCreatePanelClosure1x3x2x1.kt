package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsConfigurableCreatePanelClosure1x3x2x1(private val receiver: CidrDebuggerSettings) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        return receiver.isShowFrameFunctionParameterTypes
    }
}
