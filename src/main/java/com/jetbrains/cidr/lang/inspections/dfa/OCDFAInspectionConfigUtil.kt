package com.jetbrains.cidr.lang.inspections.dfa

import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile

/**
 * How clangd's data flow analysis runs: on when the registry key `clion.clangd.dfa.enabled` says so, on function bodies
 * in source files, up to a number of statements per function.
 */
object OCDFAInspectionConfigUtil {
  /**
   * At most this many statements per function are analysed.
   */
  private const val STATEMENTS_LIMIT = 1000

  @JvmStatic
  fun isClangdDFAEnabled(file: PsiFile): Boolean = Registry.`is`("clion.clangd.dfa.enabled", false)

  @JvmStatic
  fun isInspectHeaderFunctionsMode(file: PsiFile): Boolean = false

  @JvmStatic
  fun getStatementsCntLimit(file: PsiFile): Int = STATEMENTS_LIMIT
}
