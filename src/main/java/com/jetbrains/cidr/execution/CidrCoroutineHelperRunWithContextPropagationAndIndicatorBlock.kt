/*
 * Runs a plain block inside blockingContextScope and then blockingContextToIndicator, so blocking
 * code can use the coroutine context and an indicator bridged from it.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.progress.blockingContextScope
import com.intellij.openapi.progress.blockingContextToIndicator
import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunWithContextPropagationAndIndicatorBlock<T>(private val block: () -> T) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        return blockingContextScope {
            blockingContextToIndicator(block)
        }
    }
}
