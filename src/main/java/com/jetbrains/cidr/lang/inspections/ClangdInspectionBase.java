package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspection whose results come from clangd.
 */
public abstract class ClangdInspectionBase extends LocalInspectionTool {
  /** The coordinator of a batch run on the indexer clangd, if the run has one. */
  protected @Nullable ClangdIndexerBatchInspectionsCoordinator getIndexerCoordinator(@NotNull GlobalInspectionContext context) {
    // Null when the run's context holds no coordinator under the key.
    return context.getUserData(ClangdIndexerBatchInspectionsCoordinator.INDEXER_RUNNER_KEY);
  }
}
