package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.google.gson.Gson
import com.intellij.codeInspection.InspectionProfile
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState
import java.io.File
import java.nio.file.Files

/**
 * Runs clang-tidy on a file with the project's compilation database and the inspection's configuration; its exported
 * diagnostics, with their replacements, are the result.
 */
open class ClangTidyAnnotator(private val execConfig: ClangTidyAnnotatorExecutionConfig,
                              private val inspectionProfile: InspectionProfile?)
  : ExternalAnnotator<ClangTidyAnnotatorInfo, List<ClangTidyDiagnostic>>() {

  /**
   * Runs before doAnnotate and collects what it needs, so the run itself does not touch the PSI.
   */
  override fun collectInformation(file: PsiFile): ClangTidyAnnotatorInfo? {
    // A file with no virtual file or no document is not checked.
    val virtualFile = file.getVirtualFile() ?: return null
    val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null
    // Set on every check, before the run, whatever the run's outcome.
    file.putUserData(HAS_CLANG_TIDY_FILE,
                     file.getProject().getService(ClangTidyFilesState::class.java).hasClangTidyFilesInPath(File(virtualFile.getPath())))
    return ClangTidyAnnotatorInfo(file.getProject(), document, virtualFile.getPath())
  }

  override fun doAnnotate(info: ClangTidyAnnotatorInfo): List<ClangTidyDiagnostic> =
    run(info, listOf(CommonClangTidyUtil.getClangTidyPath().path, "--config=" + execConfig.getConfig(info.project)))

  /**
   * Runs the tool with the file, the project's compilation database and `--export-fixes`; reads what it exports. The tool
   * reads the document's text, saved or not, in place of the file's, through a virtual file system overlay.
   */
  protected fun run(info: ClangTidyAnnotatorInfo, tool: List<String>): List<ClangTidyDiagnostic> {
    val fixes = Files.createTempFile("clang-tidy-fixes", ".yaml")
    val text = info.document.getImmutableCharSequence()
    val source = Files.writeString(Files.createTempFile("clang-tidy-source", ".txt"), text)
    val input = File(info.inputFileName)
    // Only the file's name: the directory entry around it in the overlay supplies its parent.
    val file = mapOf("name" to input.name, "type" to "file", "external-contents" to source.toString())
    // Version 0 of the overlay format; with use-external-names false, diagnostics name the real
    // path, not the temporary copy, so they match inputFileName.
    val overlay = Files.writeString(Files.createTempFile("clang-tidy-overlay", ".yaml"), Gson().toJson(mapOf(
      "version" to 0, "use-external-names" to false,
      "roots" to listOf(mapOf("name" to input.parent, "type" to "directory", "contents" to listOf(file))))))
    try {
      // The project's base path is where the compilation database is looked for; without a base
      // path, the current directory is used.
      val commandLine = GeneralCommandLine(tool + listOf("-p", info.project.getBasePath() ?: ".", "--export-fixes=$fixes",
                                                         "--vfsoverlay=$overlay", info.inputFileName))
      // Waits at most TIMEOUT_MS. An empty fixes file, as when nothing was exported, loads as no
      // diagnostics.
      CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MS)
      return ClangTidyDiagnostic.fromExportedFixes(Files.readString(fixes), text, info.inputFileName)
    }
    finally {
      // Deleted after reading, whether the run succeeded or threw.
      listOf(fixes, source, overlay).forEach(Files::deleteIfExists)
    }
  }

  override fun apply(file: PsiFile, annotationResult: List<ClangTidyDiagnostic>, holder: AnnotationHolder) {
    ClangTidyAnnotationApplierProvider.provide().annotateSuccess(file, annotationResult, holder, inspectionProfile)
  }

  companion object {
    /**
     * 120_000 ms is two minutes.
     */
    private const val TIMEOUT_MS = 120_000

    /** Set on a file when it is checked: whether a `.clang-tidy` file above it configures it. */
    @JvmField
    val HAS_CLANG_TIDY_FILE: Key<Boolean> = Key.create("HAS_CLANG_TIDY_FILE")
  }
}
