package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic

/**
 * Runs clazy on a file with the project's compilation database and the inspection's checks.
 */
class ClazyAnnotator(private val execConfig: ClazyAnnotatorExecutionConfig) : ClangTidyAnnotator(execConfig, null) {
  override fun doAnnotate(info: ClangTidyAnnotatorInfo): List<ClangTidyDiagnostic> {
    val clazy = ClangUtils.getBuiltinClangToolPath(ClangUtils.ClangTool.ClazyStandalone).path
    val commandLine = GeneralCommandLine(listOf(clazy, "-p", info.project.getBasePath() ?: ".",
                                                "-checks=" + execConfig.getConfig(info.project), info.inputFileName))
    val output = CapturingProcessHandler(commandLine).runProcess(120_000)
    return parseDiagnostics(output.getStdoutLines() + output.getStderrLines(), info.document, info.inputFileName)
  }

  companion object {
    /** The clazy diagnostics clangd reported, as `path:line:col: warning: message [check]` texts, read as clang-tidy ones. */
    @JvmStatic
    fun convertClazyDiags(diagnostics: List<ClangDiagnostic>, text: CharSequence, inputFileName: String): List<ClangTidyDiagnostic> =
      parseDiagnostics(diagnostics.map { it.message }, object : com.intellij.openapi.editor.Document {
        override fun getImmutableCharSequence(): CharSequence = text
      }, inputFileName)
  }
}
