/*
 * Turns each IDE fix that clangd computed for a diagnostic into a ClangdQuickFix on the
 * diagnostic's highlight; clang's own fix-its are not added here.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;

/**
 * Adds the IDE's own fixes of a diagnostic, which clangd computed, to its highlight.
 */
public final class ClangQuickFixProvider {
  private ClangQuickFixProvider() {
  }

  public static void registerAdditionalQuickFixes(@NotNull ClangUrlConverter converter,
                                                  @NotNull HighlightInfo.Builder builder,
                                                  @NotNull PsiElement context,
                                                  @NotNull ClangDiagnostic diagnostic) {
    for (CodeAction fix : diagnostic.getClionFixits()) {
      // Each fix covers the context element's whole text range and is registered with no options,
      // display name or key.
      builder.registerFix(new ClangdQuickFix(fix), null, null, context.getTextRange(), null);
    }
  }
}
