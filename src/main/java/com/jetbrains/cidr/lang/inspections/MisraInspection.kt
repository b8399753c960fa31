/*
 * Defines the MISRA inspection as a clang-tidy inspection with fixed checks. Batch runs turn every
 * check off and then enable only the three clion-misra groups. Messages pass through unchanged,
 * and the check's name is its suppress name.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig

/**
 * The MISRA checks, which the IDE's clangd runs as `clion-misra-*` clang-tidy checks.
 */
class MisraInspection : ClangTidyInspectionBase() {
  val allMisraChecks: String get() = "clion-misra-c2012-*,clion-misra-cpp2008-*,clion-misra-cpp2023-*"

  override fun getDisplayName(): String = ClangdBundle.message("inspection.misra.name")

  override fun getMessage(clangTidyMessage: String, batch: Boolean): String = clangTidyMessage

  /**
   * MISRA checks cannot be turned off one at a time by their names.
   */
  override fun canBeDisabledByClangTidyCheckName(file: VirtualFile, project: Project): Boolean = false

  override fun getSuppressName(clangTidyCheckName: String): String = clangTidyCheckName

  override fun getBatchExecutionConfig(file: VirtualFile, context: GlobalInspectionContext): ClangTidyAnnotatorExecutionConfig =
    ClangTidyAnnotatorExecutionConfig(this, "-*,$allMisraChecks")

  companion object {
    fun getInspectionShortName(): String = MisraInspection().getShortName()
  }
}
