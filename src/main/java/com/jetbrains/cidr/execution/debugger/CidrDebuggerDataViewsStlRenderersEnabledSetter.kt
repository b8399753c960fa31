/*
 * Function1 that forwards its Boolean to setStlRenderersEnabled on the settings given at
 * construction.
 */
package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsStlRenderersEnabledSetter(private val receiver: CidrDebuggerSettings) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        return receiver.setStlRenderersEnabled(value)
    }
}
