/*
 * Registers a highlighting pass that runs after the reparsing pass, and creates a
 * ClangErrorsAnnotatorPass for each file clangd supports. The constructor stores the id the
 * registrar assigns, or -1 when no reparsing pass id was given. createHighlightingPass returns
 * null for files ClangdBridge does not support, so no pass runs for them.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.DirtyScopeTrackingHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangErrorsAnnotatorPassFactory implements Disposable, DumbAware, DirtyScopeTrackingHighlightingPassFactory {
    private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPassFactory.class.getName());
    /**
     * Either the registrar-assigned id or -1 when registration was skipped.
     */
    private final int myPassId;

    public ClangErrorsAnnotatorPassFactory(@NotNull TextEditorHighlightingPassRegistrar highlightingPassRegistrar, int reparsingPassId) {
        if (highlightingPassRegistrar == null) {
            reportNullArgument(0);
        }

        if (reparsingPassId != -1) {
            // Registers with the reparsing pass as the only pass that must complete first, and
            // lets the registrar choose the id (-1).
            this.myPassId = highlightingPassRegistrar.registerTextEditorHighlightingPass(this, new int[]{reparsingPassId}, null, false, -1);
        } else {
            this.myPassId = -1;
            // No registration happens in this branch, so the factory never runs as a pass.
            LOG.error("Failed to register clang annotator pass because reparsing pass is missing!");
        }

    }

    public int getPassId() {
        return this.myPassId;
    }

    @Nullable
    public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile psiFile, @NotNull Editor editor) {
        if (psiFile == null) {
            reportNullArgument(1);
        }

        if (editor == null) {
            reportNullArgument(2);
        }

        // Returning null means no pass is created for this file and editor.
        return !ClangdBridge.isSupported(psiFile.getProject(), psiFile.getVirtualFile()) ? null : new ClangErrorsAnnotatorPass(psiFile, editor, editor.getDocument());
    }

    /**
     * Holds nothing that needs releasing.
     */
    public void dispose() {
    }

    /**
     * Index 1 or 2 names a createHighlightingPass parameter, and any other index names the
     * constructor's registrar ("<init>"). The formatted message is always thrown.
     */
    private static void reportNullArgument(int index) {
        Object[] args = new Object[3];
        switch (index) {
            case 1:
                args[0] = "psiFile";
                break;
            case 2:
                args[0] = "editor";
                break;
            default:
                args[0] = "highlightingPassRegistrar";
        }

        args[1] = "com/jetbrains/cidr/lang/daemon/clang/clangd/annotator/ClangErrorsAnnotatorPassFactory";
        switch (index) {
            case 1:
            case 2:
                args[2] = "createHighlightingPass";
                break;
            default:
                args[2] = "<init>";
        }

        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(msg);
    }
}
