package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

/** The clazy checks clangd runs on a file. */
data class CLionClazyConfigParams(val checks: String)

/** How clangd's data flow analysis runs on a file. */
data class ClionClangDFAConfigParams(
  val inspectHeaderFunctions: Boolean,
  val statementsLimit: Int,
  val allocatingFunctions: List<String>,
  val deallocatingFunctions: List<String>,
)

/** The clang-tidy configurations clangd runs on a file: the IDE's own checks, the user's, and whether `.clang-tidy` files win. */
data class ClionClangTidyConfigParams(
  val clionConfig: String?,
  val config: String?,
  val preferClangTidyFiles: Boolean,
)

/** Which includes clangd reports as unused. */
enum class UnusedIncludesInspectionMode {
  /**
   * The constant's name is what gets serialized, so renaming it changes what clangd receives.
   */
  RemoveNotDirectlyUsed
}
