// Stand-in for the IntelliJ Platform's inspections: inspection tools, their profile and the contexts they run in.
// The profile holds the inspections plugin.xml registers (`<localInspection shortName enabledByDefault implementationClass>`),
// each enabled as `enabledByDefault` says until set otherwise.
package com.intellij.codeInspection

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.options.OptExpandableString
import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.ui.DocumentAdapter
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

abstract class InspectionProfileEntry {
  /** The inspection's short name: by default its class name without the `Inspection` suffix. */
  open fun getShortName(): String = javaClass.simpleName.removeSuffix("Inspection")
  open fun getDisplayName(): String = getShortName()
  open fun getGroupDisplayName(): String = ""
  open fun getOptionsPane(): OptPane = OptPane.pane()

  /** The options as Swing controls that edit the inspection's fields: by default its options pane; null without options. */
  open fun createOptionsPanel(): JComponent? {
    val options = getOptionsPane().components.filterIsInstance<OptExpandableString>().ifEmpty { return null }
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    for (option in options) {
      val field = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == option.bindId } }.apply { isAccessible = true }
      panel.add(JLabel(option.label))
      panel.add(JTextField(field.get(this) as String).apply {
        document.addDocumentListener(object : DocumentAdapter() {
          override fun textChanged(e: DocumentEvent) = field.set(this@InspectionProfileEntry, text)
        })
      })
    }
    return panel
  }
}

abstract class LocalInspectionTool : InspectionProfileEntry() {
  open fun getID(): String = getShortName()
}

enum class ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, LIKE_UNUSED_SYMBOL, LIKE_UNKNOWN_SYMBOL, LIKE_DEPRECATED, INFORMATION
}

interface InspectionProfile {
  fun getName(): String
}

abstract class InspectionManager(private val project: Project) {
  fun getProject(): Project = project

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InspectionManager = project.getService(InspectionManagerBase::class.java)
  }
}

open class InspectionManagerBase(project: Project) : InspectionManager(project) {
  /** The name of the project's inspection profile. */
  fun getCurrentProfile(): String = com.intellij.profile.codeInspection.ProjectInspectionProfileManager.PROFILE_NAME
}

interface GlobalInspectionContext : UserDataHolder {
  fun getProject(): Project
}

class ProblemsHolder(val manager: InspectionManager, val file: PsiFile, val isOnTheFly: Boolean) {
  private val results = ArrayList<ProblemDescriptor>()

  fun registerProblem(problem: ProblemDescriptor) { results.add(problem) }

  fun getResultsArray(): Array<ProblemDescriptor> = results.toTypedArray()
}

object ExternalAnnotatorInspectionVisitor {
  /** Runs the annotator on the file as the platform does (collect, annotate, apply) and returns the problems it reports. */
  @JvmStatic
  fun <I, R> checkFileWithExternalAnnotator(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean,
                                            annotator: com.intellij.lang.annotation.ExternalAnnotator<I, R>): Array<ProblemDescriptor> {
    val info = annotator.collectInformation(file) ?: return ProblemDescriptor.EMPTY_ARRAY
    val result = annotator.doAnnotate(info) ?: return ProblemDescriptor.EMPTY_ARRAY
    val holder = ProblemsHolder(manager, file, isOnTheFly)
    annotator.apply(file, result, ProblemsAnnotationHolder(holder))
    return holder.getResultsArray()
  }

  private class ProblemsAnnotationHolder(val problems: ProblemsHolder) : com.intellij.lang.annotation.AnnotationHolder
}
