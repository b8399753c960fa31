// Stand-in for the IntelliJ Platform's ProblemDescriptorBase: the problems InspectionManager creates.
package com.intellij.codeInspection

import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * The range is kept as given and read as file offsets, while the platform takes a range relative
 * to the element.
 */
class ProblemDescriptorBase(private val element: PsiElement, private val range: TextRange, private val description: String,
                            private val highlightType: ProblemHighlightType, private val fixes: List<LocalQuickFix>) : ProblemDescriptor {
  private var group: ProblemGroup? = null

  override fun getDescriptionTemplate(): String = description
  override fun getPsiElement(): PsiElement = element
  override fun getTextRange(): TextRange = range
  override fun getLineNumber(): Int = element.getContainingFile().getText().take(range.startOffset).count { it == '\n' }
  override fun getHighlightType(): ProblemHighlightType = highlightType
  override fun getFixes(): Array<LocalQuickFix> = fixes.toTypedArray()
  override fun getProblemGroup(): ProblemGroup? = group
  override fun setProblemGroup(problemGroup: ProblemGroup?) { group = problemGroup }
}
