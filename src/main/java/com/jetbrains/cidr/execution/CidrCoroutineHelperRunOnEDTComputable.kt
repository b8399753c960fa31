/*
 * Adapts a ThrowableComputable into a suspending scope function that ignores its scope; exceptions
 * from compute reach the caller.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.util.ThrowableComputable
import kotlinx.coroutines.CoroutineScope

internal class CidrCoroutineHelperRunOnEDTComputable<T>(private val computable: ThrowableComputable<T, *>) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        return computable.compute()
    }
}
