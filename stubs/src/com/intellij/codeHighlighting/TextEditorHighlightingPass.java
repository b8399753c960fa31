// Stand-in for the IntelliJ Platform's TextEditorHighlightingPass: one pass of the highlighting of an open file, which
// collects its information in the background and then applies it to the editor.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @NotNull Document myDocument;
  private int myId;

  protected TextEditorHighlightingPass(@NotNull Project project, @NotNull Document document) {
    myProject = project;
    myDocument = document;
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public int getId() {
    return myId;
  }

  public void setId(int id) {
    myId = id;
  }

  public @Nullable EditorColorsScheme getColorsScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }
}
