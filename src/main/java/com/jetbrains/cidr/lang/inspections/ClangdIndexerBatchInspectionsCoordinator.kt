package com.jetbrains.cidr.lang.inspections

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic

/**
 * Runs a batch inspection's clang-tidy and clazy checks on the indexer clangd, kept in the inspection context.
 */
interface ClangdIndexerBatchInspectionsCoordinator {
  /** The diagnostics of [inspection] for [file], or null when the indexer has none for it. */
  fun getClangTidyDiagnostics(file: PsiFile, inspection: ClangTidyInspectionBase): List<ClangTidyDiagnostic>?

  fun getClazyDiagnostics(file: PsiFile, inspection: ClazyInspection): List<ClangDiagnostic>?

  /** The run is over. */
  fun finish()

  /** The run is cancelled: what it still waits for is not needed. */
  fun cancel()

  /**
   * The key under which a batch run's coordinator is kept in the inspection context.
   */
  companion object {
    @JvmField
    val INDEXER_RUNNER_KEY: Key<ClangdIndexerBatchInspectionsCoordinator> = Key.create("CLANGD_INDEXER_BATCH_INSPECTIONS_COORDINATOR")
  }
}
