package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams

/**
 * The compile command that clangd gets for a file, with the macro preamble (the compiler's `#define` lines) and how far
 * the command is to be trusted.
 */
data class ClangdCompilationCommand(
  @JvmField val ccParams: ClionCompileCommandParams,
  @JvmField val ppDefines: String?,
  @JvmField val trustworthiness: Trustworthiness,
)
