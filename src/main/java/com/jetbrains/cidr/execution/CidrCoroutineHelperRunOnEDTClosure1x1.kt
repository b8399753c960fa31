package com.jetbrains.cidr.execution

import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunOnEDTClosure1x1(private val computable: Runnable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        computable.run()
    }
}
