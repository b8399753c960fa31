package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the clangd annotators.
 */
public final class ClangAnnotatorUtil {
  private ClangAnnotatorUtil() {
  }

  /** Whether the editor's clangd (rather than a remote backend's) highlights the file: any file clangd works on. */
  public static boolean shouldSupportViaFrontendClangd(@NotNull Project project, @NotNull PsiFile file) {
    // A PsiFile with no virtual file gives false.
    return ClangdBridge.isSupported(project, file.getVirtualFile());
  }
}
