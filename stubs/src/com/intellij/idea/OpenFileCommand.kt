// The launcher's `open FILE`: opens the file in an editor, runs the registered highlighting passes on it and prints its
// highlights: severity, line:column range (1-based), message, and the names of the fixes (with their options).
package com.intellij.idea

import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.nio.file.Path

object OpenFileCommand {
  /** Opens the file (an editor of its document, if none is open) and runs the passes; gives the document's highlights. */
  fun highlight(project: Project, path: Path): List<HighlightInfo> {
    val file = file(project, path.toString())
    val document = FileDocumentManager.getInstance().getDocument(file) ?: throw IllegalArgumentException("$path is not a text file")
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    TextEditorHighlightingPassRegistrar.getInstance(project).runPasses(psiFile, editor(project, document), ProgressIndicatorBase())
    return BackgroundUpdateHighlightersUtil.getHighlights(document)
  }

  /** The file at [path], relative to the project. */
  fun file(project: Project, path: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.getBasePath()!!).resolve(path)) ?: throw IllegalArgumentException("no file $path")

  /** The project's open editor of the document, or a new one. */
  fun editor(project: Project, document: Document): Editor =
    EditorFactory.getInstance().editors(document).filter { it.project === project }.findFirst().orElse(null)
    ?: EditorFactory.getInstance().createEditor(document, project)

  fun run(project: Project, path: String) {
    val highlights = highlight(project, Path.of(path))
    val document = FileDocumentManager.getInstance().getDocument(file(project, path))!!
    println("${highlights.size} highlight(s) in $path")
    for (info in highlights) println(render(document, info))
  }

  fun render(document: Document, info: HighlightInfo): String {
    val fixes = ArrayList<String>()
    info.findRegisteredQuickFix { descriptor, _ ->
      val options = descriptor.getOptions().map { it.getText() }
      fixes.add(descriptor.getAction().getText() + if (options.isEmpty()) "" else options.joinToString(", ", " (", ")"))
      null
    }
    return "${info.getSeverity()} ${position(document, info.startOffset)}-${position(document, info.endOffset)} ${info.getDescription()}" +
           if (fixes.isEmpty()) "" else fixes.joinToString("; ", " [fixes: ", "]")
  }

  private fun position(document: Document, offset: Int): String {
    val line = document.getLineNumber(offset)
    return "${line + 1}:${offset - document.getLineStartOffset(line) + 1}"
  }
}
