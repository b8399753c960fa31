package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection

/**
 * How an inspection runs clang-tidy: with the checks and options of the inspection's settings.
 */
open class ClangTidyAnnotatorExecutionConfig(val inspection: ClangTidyInspectionBase, protected val checks: String) {
  /** The clang-tidy configuration, as JSON. */
  open fun getConfig(project: Project): String = CommonClangTidyUtil.getClangTidyConfig(checks, inspection.clangTidyCheckOptions)

  /** Whether the IDE's own checks (`clion-*`) stay off: they do, but for an inspection made of one of them. */
  fun isDisableCLionClangTidyChecks(project: Project): Boolean = inspection !is OurClangTidyInspection

  /** Whether a `.clang-tidy` file above a file wins over this configuration. */
  fun isPreferClangTidyFilesOverIDESettings(project: Project): Boolean = inspection.isPreferClangTidyFilesOverIDESettings
}
