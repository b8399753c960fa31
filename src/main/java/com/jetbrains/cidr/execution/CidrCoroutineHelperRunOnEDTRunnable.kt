/*
 * Adapts a Runnable into a suspending scope function returning Unit and ignoring its scope.
 */
package com.jetbrains.cidr.execution

import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunOnEDTRunnable(private val runnable: Runnable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runnable.run()
    }
}
