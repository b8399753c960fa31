/*
 * Immutable holder of one diagnostic, adapting clangd's LSP shape to the IDE's ClangDiagnostic
 * interface. The range accessors read the LSP range without conversion, so lines and columns stay
 * 0-based. Severity is mapped from the raw LSP number to an IDE highlight severity on each read.
 * Each nullable list is replaced by an empty list when read, so callers never see null notes or
 * fixes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import com.intellij.lang.annotation.HighlightSeverity;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A diagnostic of a parse as clangd sends it: range (0-based lines and columns), LSP severity, clang's code (a
 * diagnostic name, or the {@code -W} flag of a warning), message, notes ({@code path:line:col: note: message}),
 * clang's fix-its and the IDE's own fixes.
 */
public final class ClionDiagnostic implements ClangDiagnostic {
  private final @NotNull Range range;
  /**
   * Raw LSP severity number: 1 Error, 2 Warning, 3 Information, 4 Hint. Any other int is stored as
   * is and only mapped when read.
   */
  private final int severity;
  private final @Nullable String code;
  private final @NotNull String message;
  private final @Nullable List<String> notes;
  private final @Nullable List<CodeAction> codeActions;
  private final @Nullable List<CodeAction> clionCodeActions;

  /**
   * The lists are stored as given, without copying.
   */
  public ClionDiagnostic(@NotNull Range range, int severity, @Nullable String code, @NotNull String message,
                         @Nullable List<String> notes, @Nullable List<CodeAction> codeActions, @Nullable List<CodeAction> clionCodeActions) {
    this.range = range;
    this.severity = severity;
    this.code = code;
    this.message = message;
    this.notes = notes;
    this.codeActions = codeActions;
    this.clionCodeActions = clionCodeActions;
  }

  @Override
  public @Nullable String getCode() {
    return code;
  }

  @Override
  public @NotNull String getMessage() {
    return message;
  }

  @Override
  public @NotNull HighlightSeverity getSeverity() {
    // Numbers outside 1..4 never reach forValue and fall back to Error. For example, 0 (a field
    // left unset) or 7 both give Error, while 2 gives Warning.
    DiagnosticSeverity lspSeverity = severity >= 1 && severity <= 4 ? DiagnosticSeverity.forValue(severity) : DiagnosticSeverity.Error;
    return switch (lspSeverity) {
      case Error -> HighlightSeverity.ERROR;
      case Warning -> HighlightSeverity.WARNING;
      // Information and Hint both become INFORMATION, so severity 4 from clangd is shown the same
      // way as severity 3.
      case Information, Hint -> HighlightSeverity.INFORMATION;
    };
  }

  @Override
  public int getStartLine() {
    return range.getStart().getLine();
  }

  @Override
  public int getStartColumn() {
    return range.getStart().getCharacter();
  }

  @Override
  public int getEndLine() {
    return range.getEnd().getLine();
  }

  @Override
  public int getEndColumn() {
    return range.getEnd().getCharacter();
  }

  @Override
  public @NotNull List<String> getNotes() {
    // Returns an empty list when clangd sent no notes.
    return notes != null ? notes : Collections.emptyList();
  }

  @Override
  public @NotNull List<CodeAction> getClangdFixits() {
    return codeActions != null ? codeActions : Collections.emptyList();
  }

  @Override
  public @NotNull List<CodeAction> getClionFixits() {
    return clionCodeActions != null ? clionCodeActions : Collections.emptyList();
  }

  @Override
  public String toString() {
    // Debug text such as "[-Wunused-variable] <range>: message". A null code prints as "[null]".
    return "[" + code + "] " + range + ": " + message;
  }
}
