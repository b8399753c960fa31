package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.codeInspection.SuppressableProblemGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil

/**
 * The problem group of a clang-tidy check's findings, named by the check. It can be suppressed on a line with clang-tidy's
 * `// NOLINT(check)` comment, when [canSuppress], and the check turned off in its inspection, when [canDisable].
 */
class SimpleClangTidyProblemGroup(private val checkName: String,
                                  private val canDisable: Boolean,
                                  private val canSuppress: Boolean,
                                  private val inspectionShortName: String) : SuppressableProblemGroup {
  override fun getProblemName(): String = checkName

  /**
   * Gives zero, one or two actions; with both flags false the array is empty and nothing is
   * offered.
   */
  override fun getSuppressActions(element: PsiElement?): Array<SuppressIntentionAction> = listOfNotNull(
    if (canSuppress) Action("Suppress $checkName for line") { project, element ->
      val document = PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile()) ?: return@Action
      // The line is the one where the element starts, so an element spanning several lines is
      // marked on its first line.
      val line = document.getLineNumber(element.getTextRange().startOffset)
      val end = document.getLineEndOffset(line)
      // Appending at the line end leaves the code before it untouched; the leading space separates
      // the comment from that code.
      document.insertString(end, " // NOLINT($checkName)")
    } else null,
    if (canDisable) Action("Disable check $checkName") { project, element ->
      (CommonClangTidyUtil.findTool(inspectionShortName, false, element.getContainingFile(), project) as? ClangTidyInspectionBase)
        ?.disableCheck(checkName)
    } else null,
  ).toTypedArray()

  private class Action(private val text: String, private val perform: (Project, PsiElement) -> Unit) : SuppressIntentionAction() {
    override fun getText(): String = text
    override fun getFamilyName(): String = "Clang-Tidy"
    // Availability is not narrowed here: every element the action is asked about gets it.
    override fun isAvailable(project: Project, editor: Editor?, element: PsiElement): Boolean = true
    override fun invoke(project: Project, editor: Editor?, element: PsiElement) = perform(project, element)
  }
}
