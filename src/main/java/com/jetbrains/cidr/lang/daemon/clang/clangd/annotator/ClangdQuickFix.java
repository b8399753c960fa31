/*
 * Applies an LSP code action's workspace edit: the edits are grouped by document URI, each URI is
 * mapped to a local file and its document, and each document's edits are applied last to first by
 * start position. A URI with no local virtual file or no document is skipped.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A clang fix-it (or one of the IDE's own fixes that clangd computed) as a quick fix: it applies the fix's edits to the
 * documents of the files they are in.
 */
public final class ClangdQuickFix implements IntentionAction {
  private final @NotNull CodeAction myFix;

  public ClangdQuickFix(@NotNull CodeAction fix) {
    myFix = fix;
  }

  @Override
  public @NotNull String getText() {
    return myFix.getTitle();
  }

  @Override
  public @NotNull String getFamilyName() {
    return "Apply clang fix-it";
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    // Only an action that carries a workspace edit can be applied; one with just a command is not
    // offered.
    return myFix.getEdit() != null;
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    for (Map.Entry<String, List<TextEdit>> entry : editsByUri(myFix.getEdit()).entrySet()) {
      // The key is parsed as a URI and resolved to a path on the local file system.
      VirtualFile target = LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI.create(entry.getKey())));
      Document document = target != null ? FileDocumentManager.getInstance().getDocument(target) : null;
      if (document == null) continue;
      // Copied, so sorting does not reorder the list held by the edit.
      List<TextEdit> edits = new ArrayList<>(entry.getValue());
      // from the end of the file backwards, so that the offsets of the edits still to come stay valid
      edits.sort(Comparator.comparing((TextEdit edit) -> edit.getRange().getStart().getLine())
                   .thenComparing(edit -> edit.getRange().getStart().getCharacter()).reversed());
      for (TextEdit edit : edits) {
        document.replaceString(offset(document, edit.getRange().getStart()), offset(document, edit.getRange().getEnd()), edit.getNewText());
      }
    }
  }

  /**
   * Merges the plain changes map with the text document edits of documentChanges; file operations,
   * the right side of the Either, are dropped. Edits for the same URI from both sources end up in
   * one list, those from changes first.
   */
  private static @NotNull Map<String, List<TextEdit>> editsByUri(@Nullable WorkspaceEdit edit) {
    Map<String, List<TextEdit>> result = new LinkedHashMap<>();
    // No edit gives an empty map, so invoke changes nothing.
    if (edit == null) return result;
    if (edit.getChanges() != null) result.putAll(edit.getChanges());
    if (edit.getDocumentChanges() != null) {
      for (Either<TextDocumentEdit, ?> change : edit.getDocumentChanges()) {
        if (change.isLeft()) {
          result.computeIfAbsent(change.getLeft().getTextDocument().getUri(), uri -> new ArrayList<>()).addAll(change.getLeft().getEdits());
        }
      }
    }
    return result;
  }

  private static int offset(@NotNull Document document, @NotNull Position position) {
    // LSP positions are a 0-based line and a character within it, so the offset is that line's
    // start plus the character: a line starting at offset 30 with character 4 gives 34.
    return document.getLineStartOffset(position.getLine()) + position.getCharacter();
  }

  @Override
  public String toString() {
    return getText();
  }
}
