/*
 * Declares the contract for turning clang-tidy output into IDE highlighting. One method reports a
 * failed run for the whole file, and three overloads publish a list of diagnostics into each of
 * three result sinks: annotation holder, problems holder and highlight info holder.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangTidyAnnotationApplier {
  /**
   * Implementations are looked up through this extension point, registered under the given
   * identifier.
   */
  ExtensionPointName<ClangTidyAnnotationApplier> EP_NAME =
    ExtensionPointName.create("clangd.clangTidyAnnotationApplier");

  void annotateFail(@NotNull PsiFile file,
                    @NotNull String reason,
                    HighlightSeverity severity,
                    @NotNull AnnotationHolder holder);

  void annotateSuccess(@NotNull PsiFile file,
                       @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                       @NotNull AnnotationHolder holder,
                       @Nullable InspectionProfile inspectionProfile);

  void annotateSuccess(@NotNull PsiFile file,
                       @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                       @NotNull ProblemsHolder holder,
                       @Nullable InspectionProfile inspectionProfile);

  /**
   * Unlike the other two overloads, the batch flag is passed in directly and no inspection profile
   * is accepted.
   */
  void annotateSuccess(@NotNull PsiFile file,
                       @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                       @NotNull HighlightInfoHolder holder,
                       boolean isBatch);
}
