@file:JvmName("CompilerInfoEventCollectorKt")

package com.jetbrains.cidr.lang.workspace.compiler

internal const val OTHER = "other"
internal val ALLOWED_LANGUAGES = hashSetOf(
  "C", "Objective-C", "C++", "Objective-C++", "CUDA",  OTHER
)
internal val ALLOWED_COMPILERS = hashSetOf(
  "GCC", "Clang", "AppleClang", "MSVC", "NVCC", "clang-cl", "IAR", "IAR(Limited C++)", OTHER
)
