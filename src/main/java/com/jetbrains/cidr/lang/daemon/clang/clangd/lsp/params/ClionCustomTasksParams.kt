package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

/** One file of a custom task: the request its result answers, the file, and the translation unit it is parsed in. */
data class ClionRequestParams(val id: Int, val targetUri: String, val entryUri: String)

/** Data flow analysis input of files, in a custom tasks batch. */
data class ClionRunBuildDfaParams(val batchId: Int, val requests: List<ClionRequestParams>, val config: ClionClangDFAConfigParams)

/** clang-tidy on files, in a custom tasks batch: the configuration (JSON), whether the IDE's own checks are off, and whether `.clang-tidy` files win. */
data class ClionRunClangTidyParams(
  val batchId: Int,
  val requests: List<ClionRequestParams>,
  val config: String,
  val disableCLionChecks: Boolean,
  val preferClangTidyFiles: Boolean,
)

/** clazy on files, in a custom tasks batch. */
data class ClionRunClazyParams(val batchId: Int, val requests: List<ClionRequestParams>, val config: CLionClazyConfigParams)

/** Ends the filling of a batch: its tasks run, or, with [drop], the batch is thrown away. */
data class ClionFlushCustomTasksParams(val batchId: Int, val drop: Boolean)

/** A clang-tidy configuration of a batch inspection run. */
data class ClangTidyConfig(val config: String, val disableCLionChecks: Boolean, val preferClangTidyFiles: Boolean)

/**
 * The result of one request of a custom tasks batch: the clang-tidy or clazy diagnostics of its file, its data flow
 * tuples (deflated JSON, in Base64), or the error that stopped it.
 */
data class ClionCustomTaskResultParams(
  val id: Int,
  val kind: Kind,
  val targetUri: String,
  val diagnostics: List<ClionDiagnostic>? = null,
  val dfaTuples: String? = null,
  val error: String? = null,
) {
  /**
   * Tells which field holds the answer: diagnostics for ClangTidy and Clazy, dfaTuples for Dfa,
   * with the others left null. id matches the ClionRequestParams.id, and so the CustomRequest.id,
   * of the request it answers.
   */
  enum class Kind { ClangTidy, Clazy, Dfa }
}
