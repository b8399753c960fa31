/*
 * Shared base for inspections that report clang-tidy style diagnostics, covering both the
 * clang-tidy and clazy checks. The batch checkFile returns nothing when C/C++ support is disabled
 * or unset, or when the file is unsupported. Otherwise it asks the subclass for an execution
 * config, and a null config also means no results. It first uses diagnostics the indexer
 * coordinator has already gathered, converting them to problem descriptors inside a cancellable
 * read action. Only when the indexer has none does it run the external annotator on the file. A
 * mutable list of check name/value options is kept here for subclasses and callers.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ExternalAnnotatorInspectionVisitor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ExternalAnnotatorBatchInspection;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotationApplier;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotationApplierProvider;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import com.jetbrains.cidr.lang.workspace.OCSupportedFileChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Common base for the clang-tidy and clazy inspections. Only methods and fields which are common to both the clang-tidy
 * and clazy checks are added here.
 */
public abstract class ClangTidyInspectionBase extends ClangdInspectionBase implements ExternalAnnotatorBatchInspection {
  /**
   * Starts as an empty ArrayList. The setter replaces it wholesale and the getter hands out this
   * same list, so changes made through either affect this inspection directly.
   */
  @NotNull
  protected List<ClangTidyCheckOption> myClangTidyCheckOptions = new ArrayList<>();

  /**
   * The batch flag lets subclasses word the message differently for batch runs and editor runs;
   * ClazyInspection, for example, returns the raw text in batch mode.
   */
  abstract public @NotNull String getMessage(@NotNull String clangTidyMessage, boolean batch);

  /**
   * Return the action name to quick fix.
   * @return quick fix message
   */
  public @Nls @Nullable String getQuickFixMessage() {
    // Null means no quick-fix action name is offered unless a subclass overrides this.
    return null;
  }

  /**
   * Subclasses decide, per file and project, whether a check can be turned off by its name.
   */
  abstract public boolean canBeDisabledByClangTidyCheckName(@NotNull  VirtualFile file, @NotNull Project project);

  /**
   * Override if want !canBeDisabledByClangTidyCheckName() to take priority even if we don't have .clang-tidy in any parent dir (yet)
   */
  public boolean isPreferClangTidyFilesOverIDESettings() {
    // Default false, so this preference applies only to subclasses that opt in.
    return false;
  }

  /**
   * Get text to put into '//NOLINT({clang-tidy-check-name})' to turn off Clang-Tidy checks
   *
   * @param clangTidyCheckName 'modernize-use-auto'
   * @return the inspection suppression name, may differ from the clang-tidy check name.
   */
  @NotNull
  abstract public String getSuppressName(@NotNull String clangTidyCheckName);

  /**
   * Calls disableAllChecksInGroup for each name in order, and an empty list does nothing. The base
   * hook is empty, so this has an effect only through a subclass override; enableGroups works the
   * same way.
   */
  public void disableGroups(@NotNull List<String> groups) {
    for (String group : groups) {
      disableAllChecksInGroup(group);
    }
  }

  public void enableGroups(@NotNull List<String> groups) {
    for (String group : groups) {
      enableAllChecksInGroup(group);
    }
  }

  /**
   * Empty default hooks for group and single-check toggling, meant to be overridden.
   */
  public void disableAllChecksInGroup(@NotNull String group) {}

  public void enableAllChecksInGroup(@NotNull String group) {}

  public void enableCheck(@NotNull String check) {}

  public void disableCheck(@NotNull String check) {}

  public static boolean isMisraInspection(@NotNull String checkName) {
    // The prefix test is case-sensitive, so "clion-misra-x" matches while "CLION-MISRA-x" does
    // not.
    return checkName.startsWith("clion-misra-");
  }

  @NotNull
  public List<ClangTidyCheckOption> getClangTidyCheckOptions() {
    return myClangTidyCheckOptions;
  }

  public void setClangTidyCheckOptions(@NotNull List<ClangTidyCheckOption> clangTidyCheckOptions) {
    // Stores the caller's list as is. The list must support add and remove if
    // addOrReplaceCheckOption or removeCheckOption is called later, because both change it in
    // place.
    myClangTidyCheckOptions = clangTidyCheckOptions;
  }

  /**
   * Null means no forced highlight type, leaving the usual severity in effect.
   */
  public @Nullable ProblemHighlightType getForcedHighlightType() {
    return null;
  }

  public void addOrReplaceCheckOption(@NotNull String optionName, @NotNull String optionValue) {
    // Removing before adding moves a replaced option to the end: [a=1, b=2] with ("a","3") becomes
    // [b=2, a=3]. Only the first match is removed, so a duplicate name that came in through the
    // setter would leave one old entry behind.
    removeCheckOption(optionName);
    myClangTidyCheckOptions.add(new ClangTidyCheckOption(optionName, optionValue));
  }

  public void removeCheckOption(@NotNull String optionName) {
    // findFirst picks only the first option with an equal name. An unknown name leaves the list
    // unchanged.
    Optional<ClangTidyCheckOption> foundOption =
        myClangTidyCheckOptions.stream().filter(option -> option.getOptionName().equals(optionName)).findFirst();
    foundOption.ifPresent(option -> myClangTidyCheckOptions.remove(option));
  }

  public final ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file,
                                                        @NotNull InspectionManager manager,
                                                        boolean isOnTheFly) {
    // This on-the-fly overload is final and always returns no problems, so results come only from
    // the batch overload.
    return ProblemDescriptor.EMPTY_ARRAY;
  }

  @Override
  public ProblemDescriptor @NotNull [] checkFile(@NotNull PsiFile file,
                                                 @NotNull GlobalInspectionContext context,
                                                 @NotNull InspectionManager manager) {
    // A null flag counts as disabled, so nothing is reported until the project flag is explicitly
    // false.
    Boolean cxxDisabled = OCLanguage.LANGUAGE_SUPPORT_DISABLED.get(file.getProject());
    if (cxxDisabled == null || cxxDisabled || !OCSupportedFileChecker.isSupported(file)) return ProblemDescriptor.EMPTY_ARRAY;

    ClangTidyAnnotatorExecutionConfig execConfig = getBatchExecutionConfig(file.getViewProvider().getVirtualFile(), context);

    if (execConfig == null) {
      return ProblemDescriptor.EMPTY_ARRAY;
    }

    // A profile is available only from a GlobalInspectionContextBase; otherwise null is passed on.
    InspectionProfile inspectionProfile = context instanceof GlobalInspectionContextBase ? ((GlobalInspectionContextBase)context).getCurrentProfile() : null;

    // Check for results from the indexer runner.
    ClangdIndexerBatchInspectionsCoordinator indexerRunner = getIndexerCoordinator(context);
    // A null list from the coordinator means it has nothing for this file, so the annotator runs
    // instead. A non-null empty list returns no problems without running the tool.
    if (indexerRunner != null) {
      List<ClangTidyDiagnostic> clangTidyDiagnostics = indexerRunner.getClangTidyDiagnostics(file, this);
      if (clangTidyDiagnostics != null) {
        return convertToProblemDescriptors(clangTidyDiagnostics, manager, context, file);
      }
    }

    ClangTidyAnnotator annotator = new ClangTidyAnnotator(execConfig, inspectionProfile);
    // The fallback runs the annotator synchronously, and false marks the run as not on the fly.
    return ExternalAnnotatorInspectionVisitor.checkFileWithExternalAnnotator(file, manager, false, annotator);
  }

  @Nullable
  protected abstract ClangTidyAnnotatorExecutionConfig getBatchExecutionConfig(@NotNull VirtualFile file, @NotNull GlobalInspectionContext context);

  protected @NotNull @Unmodifiable List<ClangTidyDiagnostic> filterRelevant(@NotNull List<ClangTidyDiagnostic> diagnostics){
    // By default every diagnostic is kept and the same list is returned.
    return diagnostics;
  }

  protected static ProblemDescriptor @NotNull [] convertToProblemDescriptors(@Nullable @Unmodifiable List<ClangTidyDiagnostic> clangTidyDiagnostics,
                                                                             @NotNull final InspectionManager manager,
                                                                             @NotNull GlobalInspectionContext context,
                                                                             @NotNull final PsiFile file) {
    // A null list yields an empty array, so callers can pass the coordinator's result directly.
    if (clangTidyDiagnostics == null)
      return ProblemDescriptor.EMPTY_ARRAY;

    // Convert diagnostics into problems inside a cancellable read action.
    InspectionProfile inspectionProfile = context instanceof GlobalInspectionContextBase ? ((GlobalInspectionContextBase)context).getCurrentProfile() : null;
    final ClangTidyAnnotationApplier applier = ClangTidyAnnotationApplierProvider.provide();

    // The holder is created in batch mode and collects the problems the applier registers.
    final ProblemsHolder problemsHolder = new ProblemsHolder(manager, file, false);

    // The applier reads PSI, so this needs a read action. Making it cancellable lets it give way
    // to pending work, and the true result is ignored.
    ReadAction.computeCancellable(() -> {
      applier.annotateSuccess(file, clangTidyDiagnostics, problemsHolder, inspectionProfile);
      return true;
    });

    return problemsHolder.getResultsArray();
  }
}
