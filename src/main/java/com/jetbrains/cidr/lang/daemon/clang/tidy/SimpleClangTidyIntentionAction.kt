/*
 * Applies a clang-tidy diagnostic's replacements as an intention, with the message as its text and
 * the check's name as its family name. It is offered whenever there is a file, and it edits that
 * file's document directly.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/** The fix of a clang-tidy diagnostic: its replacements, made in the file's document. */
class SimpleClangTidyIntentionAction(private val message: String,
                                     private val checkName: String,
                                     private val replacements: List<ClangTidyDiagnostic.Replacement>) : IntentionAction {
  override fun getText(): String = message
  override fun getFamilyName(): String = checkName
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = file != null

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val document = PsiDocumentManager.getInstance(project).getDocument(file ?: return) ?: return
    // Going from the last offset back keeps the earlier offsets valid. With fixes at 4 and 10,
    // editing 10 first leaves 4 where it is, while a longer text put in at 4 first would shift 10.
    for (replacement in replacements.sortedByDescending { it.fileOffset }) {
      document.replaceString(replacement.fileOffset, replacement.fileOffset + replacement.length, replacement.replacementText)
    }
  }
}
