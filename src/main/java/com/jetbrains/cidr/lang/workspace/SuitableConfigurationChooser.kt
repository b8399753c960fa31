/*
 * Resolve-configuration chooser that defers entirely to the slice's own selection for the given
 * project.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

class SuitableConfigurationChooser : OCResolveConfigurationChooser {
  override fun selectSuitableResolveConfiguration(project: Project, slice: OCResolveConfigurationSlice) =
    slice.selectSuitableResolveConfiguration(project)
}
