package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

/**
 * The compile command clangd parses a file with: the file, the translation unit it is parsed in ([entryUri]),
 * the working directory, the arguments, the file the output goes to, and whether clangd keeps its own predefined macros.
 */
data class ClionCompileCommandParams(
  val uri: String,
  val entryUri: String,
  val workingDir: String,
  val args: List<String>,
  val output: String,
  val usePredefines: Boolean,
)
