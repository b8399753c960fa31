/*
 * Waits on a handler reference that other code may fill while this coroutine is suspended, and
 * never returns normally.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import java.util.concurrent.atomic.AtomicReference

internal class CidrCoroutineHelperWithProcessHandleDestroyOnCancel(private val processHandlerRef: AtomicReference<ProcessHandler?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until cancelled, then destroys the process if one was started
        try {
            awaitCancellation()
        } finally {
            // The reference is read only after cancellation, so a handler stored after this
            // started is still destroyed; null means nothing to destroy.
            processHandlerRef.get()?.destroyProcess()
        }
    }
}
