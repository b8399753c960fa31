package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsQtRenderersEnabledSetter(private val receiver: CidrDebuggerSettings) :
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        return receiver.setQtRenderersEnabled(p1)
    }
}
