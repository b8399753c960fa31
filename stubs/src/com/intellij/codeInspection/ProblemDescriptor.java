// Stand-in for the IntelliJ Platform's ProblemDescriptor: a problem an inspection found in a file: where, its message,
// how it is highlighted, its fixes and its problem group.
package com.intellij.codeInspection;

import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  @NotNull String getDescriptionTemplate();

  @NotNull PsiElement getPsiElement();

  @NotNull TextRange getTextRange();

  /** The 0-based line of the problem's start. */
  int getLineNumber();

  @NotNull ProblemHighlightType getHighlightType();

  LocalQuickFix @NotNull [] getFixes();

  @Nullable ProblemGroup getProblemGroup();

  void setProblemGroup(@Nullable ProblemGroup problemGroup);
}
