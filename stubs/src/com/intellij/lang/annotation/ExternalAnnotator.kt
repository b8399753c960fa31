// Stand-in for the IntelliJ Platform's external annotators, severities and annotation holders.
package com.intellij.lang.annotation

import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  open fun collectInformation(file: PsiFile): InitialInfoType? = null
  open fun doAnnotate(collectedInfo: InitialInfoType): AnnotationResultType? = null
  open fun apply(file: PsiFile, annotationResult: AnnotationResultType, holder: AnnotationHolder) {}
}

/** Where an annotator puts what it finds. */
interface AnnotationHolder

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
