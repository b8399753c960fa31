/*
 * Function1 that forwards its Boolean to setShowFrameFunctionParameterTypes on the
 * CidrDebuggerSettings given at construction.
 */
package com.jetbrains.cidr.execution.debugger

internal class CidrDebuggerDataViewsShowFrameFunctionParameterTypesSetter(private val receiver: CidrDebuggerSettings) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        return receiver.setShowFrameFunctionParameterTypes(value)
    }
}
