// Stand-in for the IntelliJ Platform's inspection profile and tool wrappers (see codeInspection/Inspections.kt).
package com.intellij.codeInspection.ex

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.InspectionProfile
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

open class InspectionToolWrapper<T : InspectionProfileEntry, E : Any>(val tool: T, private val id: String) {
  fun getID(): String = id
}

class InspectionProfileImpl(private val name: String,
                            private val tools: List<InspectionToolWrapper<*, *>>,
                            enabledByDefault: Map<String, Boolean>) : InspectionProfile {
  private val enabled = ConcurrentHashMap(enabledByDefault)

  override fun getName(): String = name

  /**
   * The file is ignored here, so a tool is on or off for the whole project, while the platform
   * also matches the file against each tool's scopes.
   */
  fun getInspectionTools(file: PsiFile?): List<InspectionToolWrapper<*, *>> = tools

  fun isToolEnabled(key: HighlightDisplayKey?, file: PsiFile?): Boolean = key != null && enabled[key.id] == true

  fun setToolEnabled(shortName: String, enabled: Boolean) {
    this.enabled[shortName] = enabled
  }
}

interface ExternalAnnotatorBatchInspection {
  fun checkFile(file: PsiFile, context: GlobalInspectionContext, manager: InspectionManager): Array<ProblemDescriptor>
}
