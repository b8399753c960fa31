package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic

/**
 * Runs clazy on a file with the project's compilation database and the inspection's checks.
 */
class ClazyAnnotator(private val execConfig: ClazyAnnotatorExecutionConfig) : ClangTidyAnnotator(execConfig, null) {
  /**
   * The same run as clang-tidy's, with the bundled clazy-standalone and the checks given as
   * -checks=; no inspection profile goes to the applier.
   */
  override fun doAnnotate(info: ClangTidyAnnotatorInfo): List<ClangTidyDiagnostic> =
    run(info, listOf(ClangUtils.getBuiltinClangToolPath(ClangUtils.ClangTool.ClazyStandalone).path, "-checks=" + execConfig.getConfig(info.project)))

  companion object {
    /** The clazy diagnostics clangd reported for the file at [inputFileName] whose text is [text]. */
    @JvmStatic
    fun convertClazyDiags(diagnostics: List<ClangDiagnostic>, text: CharSequence, inputFileName: String): List<ClangTidyDiagnostic> =
      ClangTidyDiagnostic.fromClangDiagnostics(diagnostics, text, inputFileName)
  }
}
