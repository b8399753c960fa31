package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The problem group of a clang warning, named by its {@code -W} flag; its suppress actions put
 * {@code #pragma clang diagnostic} lines around the warning's statement, at the top of the file, or turn all warnings off there.
 */
public final class ClangWarningProblemGroup implements ClangProblemGroup {
  private final @NotNull PsiFile myFile;
  /**
   * The warning's range in the file; the statement action widens it to whole lines.
   */
  private final @NotNull TextRange myRange;
  private final @NonNls @NotNull String myFlag;

  public ClangWarningProblemGroup(@NotNull PsiFile file, @NotNull TextRange range, @NonNls @NotNull String flag) {
    myFile = file;
    myRange = range;
    myFlag = flag;
  }

  /** The name of the no-op fix that carries a warning's suppress actions. */
  public static @NotNull String getClangProblemName() {
    return "Clang diagnostic";
  }

  @Override
  public @NotNull String getProblemName() {
    return myFlag;
  }

  public SuppressIntentionAction @NotNull [] getSuppressActions(@Nullable PsiElement element) {
    return new SuppressIntentionAction[]{
      new SuppressWarning("Suppress " + myFlag + " for statement", myFlag, true),
      new SuppressWarning("Suppress " + myFlag + " for file", myFlag, false),
      new SuppressWarning("Suppress all warnings for file", "-Weverything", false),
    };
  }

  private final class SuppressWarning extends SuppressIntentionAction {
    private final @NotNull String myText;
    private final @NotNull String myWarning;
    private final boolean myForStatement;

    private SuppressWarning(@NotNull String text, @NotNull String warning, boolean forStatement) {
      myText = text;
      myWarning = warning;
      myForStatement = forStatement;
    }

    @Override
    public @NotNull String getText() {
      return myText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return "Suppress clang warning";
    }

    @Override
    public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element) {
      // Offered only while the file has a virtual file with a document, the same check invoke
      // repeats.
      return document() != null;
    }

    @Override
    public void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element) {
      Document document = document();
      if (document == null) return;
      String ignored = "#pragma clang diagnostic ignored \"" + myWarning + "\"\n";
      if (!myForStatement) {
        document.insertString(0, ignored);
        return;
      }
      // A snapshot taken before either insert, so both scans and both offsets refer to the text as
      // it was.
      CharSequence text = document.getImmutableCharSequence();
      int lineStart = myRange.getStartOffset();
      while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') lineStart--;
      int lineEnd = myRange.getEndOffset();
      while (lineEnd < text.length() && text.charAt(lineEnd) != '\n') lineEnd++;
      document.insertString(Math.min(lineEnd + 1, text.length()), (lineEnd < text.length() ? "" : "\n") + "#pragma clang diagnostic pop\n");
      // Inserted second, because inserting at the earlier offset first would shift the offset the
      // pop needs.
      document.insertString(lineStart, "#pragma clang diagnostic push\n" + ignored);
    }

    private @Nullable Document document() {
      VirtualFile file = myFile.getVirtualFile();
      return file != null ? FileDocumentManager.getInstance().getDocument(file) : null;
    }
  }
}
