package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair

object OCResolveConfigurations {
  /**
   * The preselected configuration if it is among [configurations], else the one a registered chooser picks, else the first.
   * @return the configuration (or null) and whether it is the preselected one
   */
  @JvmStatic
  fun findPreselectedOrSuitableConfiguration(project: Project,
                                             configurations: List<OCResolveConfiguration>): Pair<OCResolveConfiguration?, Boolean> {
    val preselected = OCWorkspace.getInstance(project).preselectedConfiguration
    // The preselected configuration wins only for files it compiles. For any other file, the
    // choice falls through.
    if (preselected != null && preselected in configurations) return Pair.create(preselected, true)
    // With no configurations, choosers are never asked.
    if (configurations.isEmpty()) return Pair.create(null, false)
    val slice = OCResolveConfigurationSlice(configurations)
    // Choosers are asked in extension order, and the first non-null answer wins.
    for (chooser in OCResolveConfigurationChooser.EP_NAME.extensionList) {
      chooser.selectSuitableResolveConfiguration(project, slice)?.let { return Pair.create(it, false) }
    }
    return Pair.create(slice.selectSuitableResolveConfiguration(project), false)
  }

  /**
   * This ignores files: it gives the preselected configuration, else the first loaded one, else
   * null before loading.
   */
  @JvmStatic
  fun findPreselectedOrAnyConfiguration(project: Project): OCResolveConfiguration? {
    val workspace = OCWorkspace.getInstance(project)
    return workspace.preselectedConfiguration ?: workspace.configurations.firstOrNull()
  }
}
