/*
 * Implements a shared pipeline that filters clang-tidy diagnostics and hands each one that
 * survives to a sink-specific callback. Each public annotateSuccess overload only adapts its
 * holder. It derives a batch flag, chooses a profile and supplies a DiagnosticProcessor lambda
 * that builds an annotation, a problem descriptor or a highlight info. applySuccess does the
 * common work: it resolves the inspection, range, message, severity, suppression and quick fixes,
 * and leaves the file-specific parts to the abstract hooks that subclasses implement. A failed run
 * is reported separately as a single file-level annotation.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.daemon.impl.analysis.DaemonTooltipsUtil;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressableProblemGroup;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply ranges, suppression checks, problem groups, quick fixes and the per-file
 * opt-out; the filter order and holder adaptation are fixed here.
 */
public abstract class ClangTidyAnnotationApplierBase implements ClangTidyAnnotationApplier {
  @Override
  public void annotateFail(@NotNull PsiFile file,
                           @NotNull String reason,
                           HighlightSeverity severity,
                           @NotNull AnnotationHolder holder) {
    // The failure reason is embedded into the localized bundle message, so callers pass only the
    // raw cause.
    final String message = ClangdBundle.message("inspection.clangTidy.failed", reason);

    // Spans the entire file as a file-level annotation, with OpenClangTidySettingsAction attached
    // as its only fix.
    holder
      .newAnnotation(severity, message)
      .range(file)
      .fileLevel()
      .withFix(new OpenClangTidySettingsAction())
      .create();
  }

  @Override
  public void annotateSuccess(@NotNull PsiFile file,
                              @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                              @NotNull AnnotationHolder holder,
                              @Nullable InspectionProfile inspectionProfile) {
    // Batch mode comes from the annotation holder itself, and the given profile is used for the
    // severity lookup.
    applySuccess(file,
                 diagnostics,
                 holder.isBatchMode(),
                 inspectionProfile,
                 (diagnosticMessage, diagnosticName, rangeToHighlight, highlightSeverity, sourceInspection, ocFile, fixToRegister) -> {
                   // Each call builds one annotation for one fix, all sharing the diagnostic's
                   // message and range; the problem group ties it to the suppress name derived
                   // from the clang-tidy check name.
                   AnnotationBuilder builder =
                     holder.newAnnotation(highlightSeverity, diagnosticMessage)
                       .range(rangeToHighlight)
                       .withFix(new IntentionWrapper(fixToRegister))
                       .problemGroup(createProblemGroup(ocFile, rangeToHighlight, sourceInspection.getSuppressName(diagnosticName),
                                                        sourceInspection));
                   // A forced highlight type from the inspection replaces the builder's default;
                   // otherwise severity alone decides the look.
                   if (sourceInspection.getForcedHighlightType() != null) {
                     builder = builder.highlightType(sourceInspection.getForcedHighlightType());
                   }
                   // Only ClangTidyInspection instances get the tooltip linking to the check's
                   // description; other ClangTidyInspectionBase subclasses keep the plain message.
                   if (sourceInspection instanceof ClangTidyInspection) {
                     builder = builder.tooltip(getClangTidyDescriptionToolTip(diagnosticMessage, diagnosticName));
                   }
                   builder.create();
                   // Returning true keeps applySuccess iterating over the remaining fixes of this
                   // diagnostic.
                   return true;
                 });
  }

  @Override
  public void annotateSuccess(@NotNull PsiFile file,
                              @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                              @NotNull ProblemsHolder holder,
                              @Nullable InspectionProfile inspectionProfile) {
    // The problems holder reports on-the-fly mode, so batch mode is its negation.
    applySuccess(file,
                 diagnostics,
                 !holder.isOnTheFly(),
                 inspectionProfile,
                 (diagnosticMessage, diagnosticName, rangeToHighlight, highlightSeverity, sourceInspection, psiFile, fixToRegister) -> {
                   final LocalQuickFix localQuickFix = new IntentionWrapper(fixToRegister);
                   // Same override rule as the annotation path, but here the severity must be
                   // converted explicitly into a problem highlight type.
                   ProblemHighlightType highlightType = sourceInspection.getForcedHighlightType() == null ?
                                                        HighlightInfo.convertSeverityToProblemHighlight(highlightSeverity) :
                                                        sourceInspection.getForcedHighlightType();

                   // The on-the-fly flag is forwarded so the descriptor matches the holder it is
                   // registered in.
                   final ProblemDescriptor problemDescriptor =
                     InspectionManager.getInstance(file.getProject()).createProblemDescriptor(
                       psiFile,
                       rangeToHighlight,
                       diagnosticMessage,
                       highlightType,
                       holder.isOnTheFly(),
                       localQuickFix
                     );

                   // Attaching the problem group links this problem to the inspection's suppress
                   // name for the specific check.
                   problemDescriptor.setProblemGroup(
                     createProblemGroup(psiFile, rangeToHighlight, sourceInspection.getSuppressName(diagnosticName), sourceInspection));
                   holder.registerProblem(problemDescriptor);
                   return true;
                 });
  }

  @Override
  public void annotateSuccess(@NotNull PsiFile file,
                              @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                              @NotNull HighlightInfoHolder holder,
                              boolean isBatch) {
    // No inspection profile is passed, so the severity lookup in applySuccess receives null for
    // it; batch mode is taken from the caller.
    applySuccess(file,
                 diagnostics,
                 isBatch,
                 null,
                 (diagnosticMessage, diagnosticName, rangeToHighlight, highlightSeverity, sourceInspection, ocFile, fixToRegister) -> {
                   ProblemHighlightType highlightType = sourceInspection.getForcedHighlightType() == null ?
                                                        HighlightInfo.convertSeverityToProblemHighlight(highlightSeverity) :
                                                        sourceInspection.getForcedHighlightType();

                   // The project's severity registrar is used to map the pair of highlight type
                   // and severity onto a HighlightInfoType.
                   final HighlightInfoType highlightInfoType = ProblemDescriptorUtil
                     .getHighlightInfoType(
                       highlightType,
                       highlightSeverity,
                       SeverityRegistrar.getSeverityRegistrar(file.getProject())
                     );
                   // The source inspection's display key is used both to label the registered fix
                   // and to bind it to that inspection.
                   final HighlightDisplayKey key = HighlightDisplayKey.find(sourceInspection.getShortName());

                   // The message serves as both description and tooltip, and the severity is set
                   // explicitly on top of the info type.
                   final HighlightInfo highlightInfo = HighlightInfo.newHighlightInfo(highlightInfoType)
                     .range(rangeToHighlight)
                     .descriptionAndTooltip(diagnosticMessage)
                     .severity(highlightSeverity)
                     .problemGroup(createProblemGroup(ocFile, rangeToHighlight, sourceInspection.getSuppressName(diagnosticName),
                                                      sourceInspection))
                     .registerFix(fixToRegister, null, HighlightDisplayKey.getDisplayNameByKey(key), null, key)
                     .create();

                   holder.add(highlightInfo);
                   return true;
                 });
  }

  /**
   * Builds the suppressable group attached to each result, keyed by the check-specific suppress
   * name and the highlighted range.
   */
  @NotNull
  protected abstract SuppressableProblemGroup createProblemGroup(@NotNull PsiFile file,
                                                                 @NotNull TextRange range,
                                                                 @NotNull String suppressName,
                                                                 @NotNull ClangTidyInspectionBase inspection);

  /**
   * Returning null drops the diagnostic entirely; applySuccess checks it before computing message
   * or severity.
   */
  @Nullable
  protected abstract TextRange getRangeToHighlight(@NotNull PsiFile file,
                                                   @NotNull ClangTidyDiagnostic diagnostic,
                                                   @NotNull ClangTidyInspectionBase inspection);

  /**
   * Checked at the diagnostic's file offset rather than the highlighted range, so a suppression
   * must cover that offset.
   */
  protected abstract boolean isSuppressed(@NotNull PsiFile file, int offset, @NotNull String suppressName);

  /**
   * Each returned fix produces one separate report through the processor; an empty list means the
   * diagnostic is reported nowhere.
   */
  @NotNull
  protected abstract List<IntentionAction> createQuickFixes(@NotNull PsiFile file,
                                                            @NlsSafe @NotNull String message,
                                                            @NotNull ClangTidyDiagnostic diagnostic,
                                                            @NotNull ClangTidyInspectionBase inspection,
                                                            @NotNull ClangUrlConverter urlConverter);

  /**
   * A true result skips the whole list for this file before the language service is even looked
   * up.
   */
  protected abstract boolean shouldIgnoreForFile(@NotNull PsiFile file);

  /**
   * The custom reference points at the check's description, for example "#clangTidy/" followed by
   * a check name such as modernize-use-nullptr.
   */
  @NotNull
  @NlsSafe
  private static String getClangTidyDescriptionToolTip(@NotNull String diagnosticMessage, @NotNull String diagnosticName) {
    // link to inspection description HTML
    return DaemonTooltipsUtil.getWrappedTooltipWithCustomReference(diagnosticMessage, "#clangTidy/" + diagnosticName, true);
  }

  /**
   * Runs every diagnostic through a fixed chain of filters and forwards each survivor to the
   * processor once per quick fix.
   */
  private void applySuccess(@NotNull PsiFile file,
                            @NotNull List<? extends ClangTidyDiagnostic> diagnostics,
                            boolean isBatchMode,
                            @Nullable InspectionProfile inspectionProfile,
                            @NotNull DiagnosticProcessor processor) {
    if (shouldIgnoreForFile(file)) {
      return;
    }

    final ClangLanguageService clangLanguageService = ClangLanguageServiceProvider.getIfStarted(file.getProject());
    // The converter comes from the language service only if it has already started; otherwise a
    // fresh default converter is used for every diagnostic.
    final ClangUrlConverter urlConverter = clangLanguageService != null ? clangLanguageService.getUrlConverter()
                                                                        : new ClangUrlConverter();
    for (final ClangTidyDiagnostic diagnostic : diagnostics) {
      // Cancellation is checked per diagnostic, so long lists stop promptly when the highlighting
      // pass is abandoned.
      ProgressManager.checkCanceled();

      // Diagnostics whose check name maps to no known inspection are skipped silently.
      final ClangTidyInspectionBase sourceInspection =
        CommonClangTidyUtil.findInspectionFromClangTidyDiagnostic(diagnostic, file, file.getProject());
      if (sourceInspection == null) { // unknown inspection
        continue;
      }

      final TextRange rangeToHighlight = getRangeToHighlight(file, diagnostic, sourceInspection);

      if (rangeToHighlight == null) {
        continue;
      }

      // The inspection may reword the clang-tidy message, and the text can differ between batch
      // and on-the-fly runs.
      final String diagnosticMessage = sourceInspection.getMessage(diagnostic.getMessage(), isBatchMode);
      final String diagnosticName = diagnostic.getDiagnosticName();
      // Severity comes from the inspection's profile settings, with WARNING passed as the fallback
      // value.
      final HighlightSeverity highlightSeverity =
        OCInspectionUtil.getHighlightSeverity(sourceInspection.getClass(), inspectionProfile, file, HighlightSeverity.WARNING);

      if (highlightSeverity == null) {
        // the highlighting is disabled
        continue;
      }

      // Suppression is tested last among the filters, after severity, using the suppress name for
      // the specific check.
      if (isSuppressed(file, diagnostic.getFileOffset(), sourceInspection.getSuppressName(diagnosticName))) {
        continue;
      }

      final List<IntentionAction> frontendClangTidyQuickFixes =
        createQuickFixes(file, diagnosticMessage, diagnostic, sourceInspection, urlConverter);

      // Each fix yields its own call with identical message, range and severity; a false return
      // stops only the remaining fixes of this diagnostic, not the outer loop.
      for (IntentionAction fixToRegister : frontendClangTidyQuickFixes) {
        if (!processor.process(diagnosticMessage,
                               diagnosticName,
                               rangeToHighlight,
                               highlightSeverity,
                               sourceInspection,
                               file,
                               fixToRegister)) {
          break;
        }
      }
    }
  }

  /**
   * Callback that turns one filtered diagnostic plus one fix into a holder-specific result; its
   * boolean decides whether further fixes of the same diagnostic are processed.
   */
  protected interface DiagnosticProcessor {
    boolean process(@NotNull @InspectionMessage String diagnosticMessage,
                    @NotNull String diagnosticName,
                    @NotNull TextRange rangeToHighlight,
                    @NotNull HighlightSeverity highlightSeverity,
                    @NotNull ClangTidyInspectionBase sourceInspection,
                    @NotNull PsiFile ocFile,
                    @NotNull IntentionAction fixToRegister);
  }
}
