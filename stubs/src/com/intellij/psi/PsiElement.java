// Stand-in for the IntelliJ Platform's PsiElement: a piece of a file's text; the host's PSI has only files and their words.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface PsiElement {
  @NotNull PsiFile getContainingFile();

  @NotNull TextRange getTextRange();

  default @NotNull String getText() {
    TextRange range = getTextRange();
    return getContainingFile().getText().substring(range.getStartOffset(), range.getEndOffset());
  }
}
