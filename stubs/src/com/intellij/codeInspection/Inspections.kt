// Stand-in for the IntelliJ Platform's inspections: inspection tools, their profile and the contexts they run in, the
// problems they find and their fixes, and external annotators run as batch inspections.
// The profile holds the inspections plugin.xml registers (`<localInspection shortName enabledByDefault implementationClass>`),
// each enabled as `enabledByDefault` says until set otherwise.
package com.intellij.codeInspection

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Fewer values than the platform's enum, which also has LIKE_MARKED_FOR_REMOVAL.
 */
enum class ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, LIKE_UNUSED_SYMBOL, LIKE_UNKNOWN_SYMBOL, LIKE_DEPRECATED, INFORMATION
}

interface InspectionProfile {
  fun getName(): String
}

abstract class InspectionManager(private val project: Project) {
  fun getProject(): Project = project

  /** A problem at [range] of [psiElement] (the whole element when null), with its fixes. */
  fun createProblemDescriptor(psiElement: PsiElement, range: TextRange?, descriptionTemplate: String, highlightType: ProblemHighlightType,
                              onTheFly: Boolean, vararg fixes: LocalQuickFix?): ProblemDescriptor =
    ProblemDescriptorBase(psiElement, range ?: psiElement.getTextRange(), descriptionTemplate, highlightType, fixes.filterNotNull())

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InspectionManager = project.getService(InspectionManagerBase::class.java)
  }
}

open class InspectionManagerBase(project: Project) : InspectionManager(project) {
  /** The name of the project's inspection profile. */
  fun getCurrentProfile(): String = com.intellij.profile.codeInspection.ProjectInspectionProfileManager.PROFILE_NAME
}

class ProblemsHolder(val manager: InspectionManager, val file: PsiFile, val isOnTheFly: Boolean) {
  private val results = ArrayList<ProblemDescriptor>()

  fun registerProblem(problem: ProblemDescriptor) { results.add(problem) }

  fun getResultsArray(): Array<ProblemDescriptor> = results.toTypedArray()
}

/** A fix of a problem found by an inspection. */
interface LocalQuickFix {
  fun getName(): String
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

/** A problem group whose problems can be suppressed. */
interface SuppressableProblemGroup : ProblemGroup {
  fun getSuppressActions(element: PsiElement?): Array<SuppressIntentionAction>
}

object ExternalAnnotatorInspectionVisitor {
  /** Runs the annotator on the file as the platform does (collect, annotate, apply) and returns the problems it reports. */
  @JvmStatic
  fun <I, R> checkFileWithExternalAnnotator(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean,
                                            annotator: ExternalAnnotator<I, R>): Array<ProblemDescriptor> {
    val info = annotator.collectInformation(file) ?: return ProblemDescriptor.EMPTY_ARRAY
    val result = annotator.doAnnotate(info) ?: return ProblemDescriptor.EMPTY_ARRAY
    val holder = ProblemsHolder(manager, file, isOnTheFly)
    annotator.apply(file, result, ProblemsAnnotationHolder(holder))
    return holder.getResultsArray()
  }

  /** Each annotation becomes a problem: its range, message, highlight type (as its severity says, unless set), fixes and group. */
  private class ProblemsAnnotationHolder(val problems: ProblemsHolder) : AnnotationHolder {
    override fun isBatchMode(): Boolean = !problems.isOnTheFly

    override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = object : AnnotationBuilder {
      var range: TextRange? = null
      var type: ProblemHighlightType? = null
      var group: ProblemGroup? = null
      val fixes = ArrayList<LocalQuickFix>()

      override fun range(range: TextRange) = apply { this.range = range }
      override fun range(element: PsiElement) = apply { range = element.getTextRange() }
      override fun fileLevel() = apply { range = problems.file.getTextRange() }
      override fun withFix(fix: IntentionAction) = apply { fixes.add(fix as? LocalQuickFix ?: IntentionWrapper(fix)) }
      override fun problemGroup(problemGroup: ProblemGroup) = apply { group = problemGroup }
      override fun highlightType(highlightType: ProblemHighlightType) = apply { type = highlightType }
      override fun tooltip(tooltip: String) = this

      override fun create() {
        val problem = problems.manager.createProblemDescriptor(problems.file, range, message,
                                                               type ?: HighlightInfo.convertSeverityToProblemHighlight(severity),
                                                               problems.isOnTheFly, *fixes.toTypedArray())
        group?.let { problem.setProblemGroup(it) }
        problems.registerProblem(problem)
      }
    }
  }
}
