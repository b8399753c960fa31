package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.InspectionProfile
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiFile

/**
 * Runs clang-tidy on a file with the project's compilation database and the inspection's configuration.
 */
open class ClangTidyAnnotator(private val execConfig: ClangTidyAnnotatorExecutionConfig,
                              private val inspectionProfile: InspectionProfile?)
  : ExternalAnnotator<ClangTidyAnnotatorInfo, List<ClangTidyDiagnostic>>() {

  override fun collectInformation(file: PsiFile): ClangTidyAnnotatorInfo? {
    val virtualFile = file.getVirtualFile() ?: return null
    val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null
    return ClangTidyAnnotatorInfo(file.getProject(), document, virtualFile.getPath())
  }

  override fun doAnnotate(info: ClangTidyAnnotatorInfo): List<ClangTidyDiagnostic> {
    val project = info.project
    val commandLine = GeneralCommandLine(listOf(CommonClangTidyUtil.getClangTidyPath().path, "-p", project.getBasePath() ?: ".",
                                                "--config=" + execConfig.getConfig(project), info.inputFileName))
    val output = CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MS)
    return parseDiagnostics(output.getStdoutLines() + output.getStderrLines(), info.document, info.inputFileName)
  }

  override fun apply(file: PsiFile, annotationResult: List<ClangTidyDiagnostic>, holder: AnnotationHolder) {
    ClangTidyAnnotationApplierProvider.provide().annotateSuccess(file, annotationResult, holder, inspectionProfile)
  }

  companion object {
    private const val TIMEOUT_MS = 120_000
    private val DIAGNOSTIC = Regex("""^(.*):(\d+):(\d+): (?:warning|error): (.*) \[([^\]]+)]$""")

    /** Reads `path:line:col: warning: message [check]` lines about [fileName]. */
    @JvmStatic
    fun parseDiagnostics(lines: List<String>, document: Document, fileName: String): List<ClangTidyDiagnostic> {
      val text = document.getImmutableCharSequence()
      val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
      return lines.mapNotNull { DIAGNOSTIC.matchEntire(it) }.filter { it.groupValues[1] == fileName }.map {
        val (line, column, message, name) = it.destructured.toList().drop(1)
        val offset = (lineStarts.getOrElse(line.toInt() - 1) { text.length } + column.toInt() - 1).coerceAtMost(text.length)
        ClangTidyDiagnostic(message, name.removePrefix("-W"), offset)
      }
    }
  }
}
