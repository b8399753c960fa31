package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The Clang-Tidy inspection: the clang-tidy checks the user turns on.
 */
public class ClangTidyInspection extends ClangTidyInspectionBase {
  private @NotNull @NonNls String myClangTidyChecks = "-*,bugprone-*,modernize-*,performance-*,readability-*,cppcoreguidelines-*";
  private boolean myPreferClangTidyFilesOverIDESettings = true;

  public static @NotNull String getInspectionShortName() {
    return new ClangTidyInspection().getShortName();
  }

  @Override
  public @Nls @NotNull String getDisplayName() {
    return ClangdBundle.message("inspection.clang.tidy.name");
  }

  @Override
  public @NotNull String getMessage(@NotNull String messageName, boolean batch) {
    return batch ? messageName : ClangdBundle.message("inspection.clang.tidy.message", messageName);
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    return !project.getService(ClangTidyFilesState.class).hasClangTidyFilesInPath(new File(file.getPath()));
  }

  @Override
  public boolean isPreferClangTidyFilesOverIDESettings() {
    return myPreferClangTidyFilesOverIDESettings;
  }

  @Override
  public @NotNull String getSuppressName(@NotNull String clangTidyCheckName) {
    return clangTidyCheckName;
  }

  public @NotNull @NonNls String getClangTidyChecks() {
    return myClangTidyChecks;
  }

  @Override
  protected @Nullable ClangTidyAnnotatorExecutionConfig getBatchExecutionConfig(@NotNull VirtualFile file,
                                                                               @NotNull GlobalInspectionContext context) {
    return new ClangTidyAnnotatorExecutionConfig(this, CommonClangTidyUtil.concatClangTidyChecks(myClangTidyChecks, "-clion-*"));
  }
}
