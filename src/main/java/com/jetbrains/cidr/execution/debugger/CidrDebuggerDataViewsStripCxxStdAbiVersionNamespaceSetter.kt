/*
 * Function1 that forwards its Boolean to setStripCxxStdAbiVersionNamespace on the
 * CidrDebuggerSettings given at construction.
 */
package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsStripCxxStdAbiVersionNamespaceSetter(private val receiver: CidrDebuggerSettings) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        return receiver.setStripCxxStdAbiVersionNamespace(value)
    }
}
