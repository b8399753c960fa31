/*
 * Clazy inspection built on the shared base. Its checks are kept as one comma-separated string,
 * starting as "level0" and edited through the options pane. The batch checkFile overrides the base
 * path entirely, so the base's language-support and supported-file tests do not run here. It first
 * turns clazy diagnostics from the indexer coordinator into clang-tidy form and then into problem
 * descriptors through the base converter. Otherwise it runs the clazy annotator on the file.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ExternalAnnotatorInspectionVisitor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ex.ExternalAnnotatorBatchInspection;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClazyAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClazyAnnotatorExecutionConfig;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClazyInspection extends ClangTidyInspectionBase implements ExternalAnnotatorBatchInspection {
  /**
   * The options pane binds to this field by its name "myClazyChecks", so renaming the field breaks
   * that binding.
   */
  private @NotNull @NonNls String myClazyChecks = "level0";

  @Override
  public @NotNull String getMessage(@NotNull final String clangTidyMessage, final boolean isBatch) {
    // Batch runs get the tool's text unchanged, while the editor wraps it in a bundle message.
    return isBatch ? clangTidyMessage : ClangdBundle.message("inspection.clazy.message", clangTidyMessage);
  }

  @Override
  public @Nls @NotNull String getGroupDisplayName() {
    return ClangdBundle.message("inspection.static.analysis");
  }

  @Override
  public @Nls @NotNull String getDisplayName() {
    return ClangdBundle.message("inspection.clazy.name");
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull  final VirtualFile file, @NotNull final Project project) {
    final ClangTidyFilesState clangTidyFilesState = project.getService(ClangTidyFilesState.class);
    // Returns true only when the project service finds no clang-tidy files along this file's path.
    return !clangTidyFilesState.hasClangTidyFilesInPath(new File(file.getPath()));
  }

  /**
   * Return stub text for clazy check name to disable it
   *
   * @param clangTidyCheckName 'modernize-use-auto'
   * @return never null
   */
  @Override
  public @NotNull String getSuppressName(@NotNull final String clangTidyCheckName) {
    // The suppression name is simply the check name itself.
    return clangTidyCheckName;
  }

  public static @NotNull String getInspectionShortName() {
    // Each call builds a temporary instance just to read its short name.
    return new ClazyInspection().getShortName();
  }

  @Override
  public ProblemDescriptor @NotNull [] checkFile(@NotNull final PsiFile file, @NotNull final GlobalInspectionContext context, @NotNull final InspectionManager manager) {
    final ClazyAnnotatorExecutionConfig execConfig = getBatchExecutionConfig(file.getViewProvider().getVirtualFile(), context);
    if (execConfig == null) { return ProblemDescriptor.EMPTY_ARRAY; }

    // A null result means the indexer had nothing, so the annotator runs. A non-null array, even
    // an empty one, is final.
    ProblemDescriptor[] fromIndexer = getFromIndexer(file, context, manager, execConfig);
    if (fromIndexer != null) { return fromIndexer; }

    final ClazyAnnotator annotator = new ClazyAnnotator(execConfig);
    return ExternalAnnotatorInspectionVisitor.checkFileWithExternalAnnotator(file, manager, false, annotator);
  }

  /**
   * Returns null only when there is no coordinator or it has no clazy diagnostics for the file. It
   * returns an empty array when annotator information cannot be collected.
   */
  private ProblemDescriptor @Nullable [] getFromIndexer(@NotNull final PsiFile file, @NotNull final GlobalInspectionContext context,
                                                        @NotNull final InspectionManager manager,
                                                        @NotNull final ClazyAnnotatorExecutionConfig execConfig) {
    ClangdIndexerBatchInspectionsCoordinator indexerRunner = getIndexerCoordinator(context);
    if (indexerRunner == null) {
      return null;
    }

    List<ClangDiagnostic> diagnostics = indexerRunner.getClazyDiagnostics(file, this);
    if (diagnostics == null) {
      return null;
    }

    ClazyAnnotator annotator = new ClazyAnnotator(execConfig);
    // Collecting information reads the file and document, so it runs inside a cancellable read
    // action.
    ClangTidyAnnotatorInfo annotatorInfo = ReadAction.computeCancellable(() -> {
      return annotator.collectInformation(file);
    });
    if (annotatorInfo == null) {
      // Missing info ends with no problems rather than falling back to running clazy.
      return ProblemDescriptor.EMPTY_ARRAY;
    }

    // The diagnostics are converted against an immutable snapshot of the document text and the
    // input file name, so the text cannot change while conversion runs.
    List<ClangTidyDiagnostic> asClangTidyDiags = ClazyAnnotator.convertClazyDiags(
      diagnostics,
      annotatorInfo.getDocument().getImmutableCharSequence(),
      annotatorInfo.getInputFileName()
    );
    return convertToProblemDescriptors(asClangTidyDiags, manager, context, file);
  }

  @Override
  protected @Nullable ClazyAnnotatorExecutionConfig getBatchExecutionConfig(@NotNull VirtualFile file, @NotNull GlobalInspectionContext context) {
    // Each call builds a fresh config from this inspection and ignores both the file and the
    // context.
    return new ClazyAnnotatorExecutionConfig(this);
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // A single expandable text field splits and joins its values on ",". Its description links to
    // the list of available checks.
    return OptPane.pane(
      OptPane.expandableString("myClazyChecks", ClangdBundle.message("label.list.checks.comma.separated"), ",")
        .description(HtmlChunk.link("https://github.com/KDE/clazy#list-of-checks", ClangdBundle.message("configurable.clazy.checks.link")))
    );
  }

  public @NotNull @NonNls String getClazyChecks() {
    return myClazyChecks;
  }

  /**
   * No validation is done, so any string, including an empty one, is stored as is.
   */
  public void setClazyChecks(@NotNull @NonNls String clazyChecks) {
    myClazyChecks = clazyChecks;
  }

}
