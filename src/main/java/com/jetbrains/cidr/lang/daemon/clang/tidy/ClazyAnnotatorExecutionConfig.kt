package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.inspections.ClazyInspection

/**
 * How the Clazy inspection runs clazy: with its checks.
 */
class ClazyAnnotatorExecutionConfig(inspection: ClazyInspection) : ClangTidyAnnotatorExecutionConfig(inspection, inspection.clazyChecks) {
  /** The clazy checks, comma-separated. */
  override fun getConfig(project: Project): String = checks
}
