package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.lang.annotation.HighlightSeverity;
import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A diagnostic clangd reports for a file: lines and columns are 0-based.
 */
public interface ClangDiagnostic {
  @NotNull String getMessage();

  /** clang's name of the diagnostic, or the {@code -W} flag of a warning. */
  @Nullable String getCode();

  @NotNull HighlightSeverity getSeverity();

  /**
   * Positions are line and column pairs, not offsets; they have to be turned into offsets against
   * the document.
   */
  int getStartLine();

  int getStartColumn();

  int getEndLine();

  int getEndColumn();

  /** The notes, each as {@code path:line:col: note: message}. */
  @NotNull List<String> getNotes();

  /** clang's fix-its. */
  @NotNull List<CodeAction> getClangdFixits();

  /** The IDE's own fixes that clangd computed. */
  @NotNull List<CodeAction> getClionFixits();
}
