package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Chooses, among the configurations of a file, the one to resolve it with when none is preselected.
 */
interface OCResolveConfigurationChooser {
  /**
   * Returning null passes the choice to the next registered chooser. After the last chooser, the
   * slice's first configuration is used.
   */
  fun selectSuitableResolveConfiguration(project: Project, slice: OCResolveConfigurationSlice): OCResolveConfiguration?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCResolveConfigurationChooser> = ExtensionPointName.create("cidr.lang.resolveConfigurationChooser")
  }
}
