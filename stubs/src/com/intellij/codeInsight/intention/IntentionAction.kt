// Stand-in for the IntelliJ Platform's intention actions: an action offered at a place in the editor (Alt+Enter).
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  fun getText(): String
  fun getFamilyName(): String
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
  fun startInWriteAction(): Boolean = true
}

/** An action that does nothing; it carries the options (suppress actions) registered with it. */
class EmptyIntentionAction(private val name: String) : IntentionAction {
  override fun getText(): String = name
  override fun getFamilyName(): String = name
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}
