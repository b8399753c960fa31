package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase

/**
 * How an inspection runs clang-tidy: with the checks and options of the inspection's settings.
 */
open class ClangTidyAnnotatorExecutionConfig(val inspection: ClangTidyInspectionBase, protected val checks: String) {
  /** The clang-tidy configuration, as JSON. */
  open fun getConfig(project: Project): String = CommonClangTidyUtil.getClangTidyConfig(checks, inspection.clangTidyCheckOptions)
}
