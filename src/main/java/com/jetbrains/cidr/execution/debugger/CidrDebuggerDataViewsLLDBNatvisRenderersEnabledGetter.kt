/*
 * Function0 that returns isLLDBNatvisRenderersEnabled of the wrapped settings, read afresh on
 * every call.
 */
package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsLLDBNatvisRenderersEnabledGetter(private val receiver: CidrDebuggerSettings) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        return receiver.isLLDBNatvisRenderersEnabled
    }
}
