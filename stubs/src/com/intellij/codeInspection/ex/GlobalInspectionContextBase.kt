// Stand-in for the IntelliJ Platform's batch inspection run (Code › Inspect Code): a GlobalInspectionContext over a
// scope of files with the tools of the run, the inspection extensions' steps around it, and the problems of each file.
package com.intellij.codeInspection.ex

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.InspectionProfile
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.lang.InspectionExtensionsFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.psi.PsiManager

/** A tool of a run. */
class Tools(val tool: InspectionToolWrapper<*, *>)

open class GlobalInspectionContextBase(private val project: Project) : UserDataHolderBase(), GlobalInspectionContext {
  @Volatile var tools: Map<String, Tools> = emptyMap()
    private set
  @Volatile private var scope: AnalysisScope? = null

  override fun getProject(): Project = project

  fun getCurrentProfile(): InspectionProfile =
    ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)

  fun getCurrentScope(): AnalysisScope? = scope

  /**
   * Runs the profile's inspections [shortNames] over the scope's files: the extensions' steps before the run, the problems
   * of each file from the batch inspections, the extensions' steps after the run, then their cleanup. Gives the problems by file.
   */
  fun doInspections(scope: AnalysisScope, shortNames: Collection<String>): Map<VirtualFile, List<ProblemDescriptor>> {
    val wrappers = ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
      .getInspectionTools(null).filter { it.getID() in shortNames }
    require(wrappers.isNotEmpty()) { "no inspection ${shortNames.joinToString()}" }
    this.tools = wrappers.associate { it.getID() to Tools(it) }
    this.scope = scope
    val extensions = InspectionExtensionsFactory.EP_NAME.extensionList.mapNotNull { it.createGlobalInspectionContextExtension() }
    val manager = InspectionManager.getInstance(project)
    try {
      extensions.forEach { it.performPreRunActivities(this) }
      val problems = scope.files.associateWith { file ->
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return@associateWith emptyList()
        // Only tools that are external-annotator batch inspections give problems here; the
        // platform's run also runs the profile's local and global inspections.
        wrappers.mapNotNull { it.tool as? ExternalAnnotatorBatchInspection }.flatMap { it.checkFile(psiFile, this, manager).asList() }
      }
      extensions.forEach { it.performPostRunActivities(this) }
      return problems
    }
    finally {
      extensions.forEach { it.cleanup() }
    }
  }
}
