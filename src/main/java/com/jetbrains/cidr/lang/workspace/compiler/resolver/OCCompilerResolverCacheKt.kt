@file:JvmName("OCCompilerResolverCacheKt")

package com.jetbrains.cidr.lang.workspace.compiler.resolver

internal const val COMPILER_RESOLVER_CACHE_SIZE: Int = 50
