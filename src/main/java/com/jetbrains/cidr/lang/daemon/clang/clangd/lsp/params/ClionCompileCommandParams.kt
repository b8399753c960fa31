package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

import kotlinx.serialization.Serializable

/**
 * The compile command clangd parses a file with: the file, the translation unit it is parsed in ([entryUri]),
 * the working directory, the arguments, the file the output goes to, and whether clangd keeps its own predefined macros.
 */
@Serializable
data class ClionCompileCommandParams(
  val uri: String,
  val entryUri: String,
  val workingDir: String,
  val commandLine: List<String>,
  val output: String,
  val usePredefines: Boolean,
)
