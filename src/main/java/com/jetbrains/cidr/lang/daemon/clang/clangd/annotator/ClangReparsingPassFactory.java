/*
 * Registers, per project, a pass that only drives clangd, and then the errors pass that is ordered
 * by its id. The reparsing pass collects nothing itself: it gets or starts clangd and asks for a
 * parse with an empty consumer, so the diagnostics reach the editor only through the later pass.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reparsing pass: it starts the project's clangd if need be and has it parse the file's current text. The clangd
 * errors pass, registered to run after it, shows that parse's diagnostics.
 */
public final class ClangReparsingPassFactory implements TextEditorHighlightingPassFactoryRegistrar, TextEditorHighlightingPassFactory, DumbAware {
  @Override
  public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project) {
    // No passes to run after and -1 as the forced id, so the registrar hands out a new id; the
    // errors pass needs that id to be placed behind this one.
    int reparsingPassId = registrar.registerTextEditorHighlightingPass(this, null, null, false, -1);
    // Tied to the project, so the errors pass factory is disposed when the project closes.
    Disposer.register(project, new ClangErrorsAnnotatorPassFactory(registrar, reparsingPassId));
  }

  @Override
  public @Nullable TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    VirtualFile virtualFile = file.getVirtualFile();
    // No pass at all for a file clangd does not work on or a file with no virtual file.
    if (virtualFile == null || !ClangdBridge.isSupported(file.getProject(), virtualFile)) return null;
    return new TextEditorHighlightingPass(file.getProject(), editor.getDocument()) {
      @Override
      public void doCollectInformation(@NotNull ProgressIndicator progress) {
        // Null on a disposed project, and then the pass does nothing.
        ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(myProject);
        if (service != null) {
          service.runWithParsed(virtualFile, parsed -> {});
        }
      }

      // Empty, since the errors pass is what puts highlights on the editor.
      @Override
      public void doApplyInformationToEditor() {
      }
    };
  }
}
