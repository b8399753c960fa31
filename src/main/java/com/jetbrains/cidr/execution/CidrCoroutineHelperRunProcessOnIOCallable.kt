/*
 * Adapts a ProcessOutput producer into a suspending scope function that calls it synchronously on
 * the invoking coroutine's thread.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.process.ProcessOutput
import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunProcessOnIOCallable(private val callable: () -> ProcessOutput) : suspend (CoroutineScope) -> ProcessOutput {
    override suspend fun invoke(scope: CoroutineScope): ProcessOutput {
        return callable()
    }
}
