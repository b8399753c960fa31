// Stand-in for the IntelliJ Platform's PsiFile: a file of a project (see PsiManager.kt).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFile {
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

  public @NotNull FileViewProvider getViewProvider() {
    return new FileViewProvider(myFile);
  }

  @Override
  public String toString() {
    return "PsiFile:" + myFile.getName();
  }
}
