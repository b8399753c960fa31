/*
 * Adapts a plain block into a suspending scope function that ignores its scope.
 */
package com.jetbrains.cidr.execution

import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunOnEDTBlock<T>(private val block: () -> T) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        return block()
    }
}
