// Stand-in for the IntelliJ Platform's PsiFile: a file of a project (see PsiManager.kt), its text (the document's) and
// its words: the element at an offset is the identifier, number or character there; it holds user data.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFile extends UserDataHolderBase implements PsiElement {
  private final @NotNull Project myProject;
  private final @NotNull VirtualFile myFile;

  PsiFile(@NotNull Project project, @NotNull VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable VirtualFile getVirtualFile() {
    return myFile;
  }

  public @NotNull String getName() {
    return myFile.getName();
  }

  /**
   * A new provider on each call; the platform returns the same one for a file each time.
   */
  public @NotNull FileViewProvider getViewProvider() {
    return new FileViewProvider(myFile);
  }

  @Override
  public @NotNull PsiFile getContainingFile() {
    return this;
  }

  @Override
  public @NotNull String getText() {
    Document document = FileDocumentManager.getInstance().getDocument(myFile);
    return document != null ? document.getText() : "";
  }

  public int getTextLength() {
    return getText().length();
  }

  @Override
  public @NotNull TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  public @Nullable PsiElement findElementAt(int offset) {
    String text = getText();
    if (offset < 0 || offset >= text.length()) return null;
    int start = offset, end = offset + 1;
    if (Character.isJavaIdentifierPart(text.charAt(offset))) {
      while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
    }
    TextRange range = new TextRange(start, end);
    return new PsiElement() {
      @Override
      public @NotNull PsiFile getContainingFile() {
        return PsiFile.this;
      }

      @Override
      public @NotNull TextRange getTextRange() {
        return range;
      }
    };
  }

  /**
   * Each lookup makes a new PsiFile, so equality compares file and project; the platform keeps one
   * instance per file and compares by identity.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof PsiFile && ((PsiFile)o).myFile.equals(myFile) && ((PsiFile)o).myProject == myProject;
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return "PsiFile:" + myFile.getName();
  }
}
