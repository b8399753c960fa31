package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

/**
 * The configurations that compile one file, in the order of the project's compilation database.
 */
class OCResolveConfigurationSlice(val configurations: List<OCResolveConfiguration>) {
  /** The first of them: the database's first command for the file. */
  fun selectSuitableResolveConfiguration(project: Project): OCResolveConfiguration? = configurations.firstOrNull()
}
