/*
 * Provides the common behaviour of inspections backed by one of the IDE's own checks. A subclass
 * only names its check. The base passes messages through unchanged, suppresses by check name and
 * runs that check alone in batch runs.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspection made of one of the IDE's own clang-tidy checks ({@code clion-*}), which its clangd runs.
 */
public abstract class OurClangTidyInspection extends ClangTidyInspectionBase {
  public abstract @NotNull @NonNls String getCheckName();

  @Override
  public @NotNull String getMessage(@NotNull String clangTidyMessage, boolean batch) {
    return clangTidyMessage;
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    return false;
  }

  @Override
  public @NotNull String getSuppressName(@NotNull String clangTidyCheckName) {
    return clangTidyCheckName;
  }

  @Override
  public @Nullable ClangTidyAnnotatorExecutionConfig getBatchExecutionConfig(@NotNull VirtualFile file,
                                                                            @NotNull GlobalInspectionContext context) {
    // -* comes first so that only getCheckName() runs. For a check named clion-x, the checks
    // string is -*,clion-x.
    return new ClangTidyAnnotatorExecutionConfig(this, "-*," + getCheckName());
  }
}
