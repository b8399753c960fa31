package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsConfigurableCreatePanelClosure1x4x1x1(private val receiver: CidrDebuggerSettings) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        return receiver.isStripCxxStdAbiVersionNamespace
    }
}
