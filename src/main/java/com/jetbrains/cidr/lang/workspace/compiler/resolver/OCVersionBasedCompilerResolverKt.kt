@file:JvmName("OCVersionBasedCompilerResolverKt")

package com.jetbrains.cidr.lang.workspace.compiler.resolver

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val VERSION_ARGS = listOf("--version")

internal val APPLE_CLANG_RE = Regex("""Apple\s+clang""", RegexOption.IGNORE_CASE)

internal val CLANG_VERSION_RE = Regex("""clang""", RegexOption.IGNORE_CASE)

internal val WINDOWS_MSVC_TARGET_RE = Regex("""Target:\s*\S*windows-msvc""", RegexOption.IGNORE_CASE)

internal val GCC_RE = Regex("""(gcc|g\+\+)""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

internal val MSVC_RE = Regex("""Microsoft\s*\(R\)\s+\S*C/C\+\+\s+Optimizing\s+Compiler""", RegexOption.IGNORE_CASE)

internal val NVCC_RE = Regex("""NVIDIA\s*\(R\)\s+Cuda\s+compiler""", RegexOption.IGNORE_CASE)
