// Stand-in for the IntelliJ Platform's IntentionWrapper (an intention offered as a quick fix of a problem) and SuppressIntentionAction.
package com.intellij.codeInspection

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class IntentionWrapper(val action: IntentionAction) : IntentionAction by action, LocalQuickFix {
  override fun getName(): String = action.getText()
  override fun getFamilyName(): String = action.getFamilyName()
  /**
   * This stub always passes a null editor, while the platform passes the file's selected text
   * editor when there is one.
   */
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) = action.invoke(project, null, descriptor.getPsiElement().getContainingFile())
}

/** An action that suppresses a problem at an element. */
abstract class SuppressIntentionAction : IntentionAction {
  abstract fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean
  abstract fun invoke(project: Project, editor: Editor?, element: PsiElement)

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
    file != null && editor != null && file.findElementAt(editor.caretOffset)?.let { isAvailable(project, editor, it) } == true

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val element = if (file != null && editor != null) file.findElementAt(editor.caretOffset) else null
    if (element != null) invoke(project, editor, element)
  }
}
