package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.codeInspection.lang.GlobalInspectionContextExtension
import com.intellij.codeInspection.lang.InspectionExtensionsFactory
import com.intellij.openapi.util.Key

/**
 * Runs the clang-tidy and clazy checks of a batch inspection run on the stateless indexer clangd, when that is on: the
 * run's coordinator is made before the run and given the run's files, it logs its figures after the run, and what it
 * still waits for is cancelled at cleanup.
 */
class ClangdIndexerInspectionsExtensionsFactory : InspectionExtensionsFactory() {
  override fun createGlobalInspectionContextExtension(): GlobalInspectionContextExtension<*> = Extension()

  private class Extension : GlobalInspectionContextExtension<ClangdIndexerBatchInspectionsCoordinator> {
    private var coordinator: ClangdIndexerBatchInspectionsCoordinatorImpl? = null

    // The same key that ClangdInspectionBase reads the coordinator by.
    override fun getID(): Key<ClangdIndexerBatchInspectionsCoordinator> = ClangdIndexerBatchInspectionsCoordinator.INDEXER_RUNNER_KEY

    override fun performPreRunActivities(context: GlobalInspectionContext) {
      // When getOrCreate gives null, the field stays null and the post-run and cleanup steps do
      // nothing.
      coordinator = ClangdIndexerBatchInspectionsCoordinatorImpl.getOrCreate(context)?.also { coordinator ->
        coordinator.notifyCDBs()
        (context as? GlobalInspectionContextBase)?.getCurrentScope()?.let { coordinator.adviseScope(it.files) }
      }
    }

    override fun performPostRunActivities(context: GlobalInspectionContext) {
      // Called once the run is over.
      coordinator?.finish()
    }

    override fun cleanup() {
      // Cancels whatever the coordinator still waits for.
      coordinator?.cancel()
    }
  }
}
