// Stand-in for the IntelliJ Platform's external annotators, severities, annotation holders and builders.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  /**
   * The platform also has collectInformation(file, editor, hasErrors), which by default calls this
   * one; this stub has only the one-argument form.
   */
  open fun collectInformation(file: PsiFile): InitialInfoType? = null
  open fun doAnnotate(collectedInfo: InitialInfoType): AnnotationResultType? = null
  open fun apply(file: PsiFile, annotationResult: AnnotationResultType, holder: AnnotationHolder) {}
}

/** Where an annotator puts what it finds. */
interface AnnotationHolder {
  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
  fun isBatchMode(): Boolean
}

/** One annotation being built: where it is, its fixes, problem group, highlight type and tooltip. */
interface AnnotationBuilder {
  fun range(range: TextRange): AnnotationBuilder
  fun range(element: PsiElement): AnnotationBuilder
  fun fileLevel(): AnnotationBuilder
  fun withFix(fix: IntentionAction): AnnotationBuilder
  fun problemGroup(problemGroup: ProblemGroup): AnnotationBuilder
  fun highlightType(highlightType: ProblemHighlightType): AnnotationBuilder
  fun tooltip(tooltip: String): AnnotationBuilder
  fun create()
}

/**
 * This stub has no compareTo or equals, unlike the platform's class.
 */
class HighlightSeverity(val name: String, val value: Int) {
  override fun toString(): String = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val GENERIC_SERVER_ERROR_OR_WARNING = HighlightSeverity("SERVER PROBLEM", 100)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
