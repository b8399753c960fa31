/*
 * Calls the suspending supplier and publishes its result, possibly null, into the AtomicReference
 * so any code holding that reference can reach the handler.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class CidrCoroutineHelperWithProcessHandleDestroySupplyHandler(
    private val processHandlerRef: AtomicReference<ProcessHandler?>,
    private val processHandlerSupplier: suspend () -> ProcessHandler?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the supplier throws or is cancelled, set is never reached and the reference keeps its
        // earlier value.
        processHandlerRef.set(processHandlerSupplier())
    }
}
