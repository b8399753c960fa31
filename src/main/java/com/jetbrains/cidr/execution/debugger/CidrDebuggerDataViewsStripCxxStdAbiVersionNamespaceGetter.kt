/*
 * Function0 that returns isStripCxxStdAbiVersionNamespace of the wrapped settings, read afresh on
 * every call.
 */
package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsStripCxxStdAbiVersionNamespaceGetter(private val receiver: CidrDebuggerSettings) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        return receiver.isStripCxxStdAbiVersionNamespace
    }
}
