/*
 * Turns clangd highlightings into editor highlight infos for one file. makeHighlightings copies
 * the list, sorts it by start line and then column, and passes each entry to makeHighlighting with
 * the file facade built from the file's virtual file and the editor's document. makeHighlighting
 * converts the entry's range with ClangDiagnosticUtils, finds the OCHighlightingKeys field named
 * by the entry's type through reflection, and adds an INFORMATION-level info to the holder.
 * Parameters and local variables are skipped while rainbow highlighting is on. A null for any
 * @NotNull parameter makes reportNullArgument throw IllegalArgumentException.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.RainbowHighlighter;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangAnnotationUtil {
    public ClangAnnotationUtil() {
    }

    /**
     * A null or empty list adds nothing to the holder.
     */
    public static void makeHighlightings(@NotNull ClangIdeFacade facade, @NotNull PsiFile file, @NotNull Editor editor, @NotNull HighlightInfoHolder holder, @Nullable List<ClangHighlighting> highlightings) {
        if (facade == null) {
            reportNullArgument(0);
        }

        if (file == null) {
            reportNullArgument(1);
        }

        if (editor == null) {
            reportNullArgument(2);
        }

        if (holder == null) {
            reportNullArgument(3);
        }

        if (!ContainerUtil.isEmpty(highlightings)) {
            // The sort works on a copy, so the caller's list keeps its order.
            List<ClangHighlighting> sortedHighlightings = new ArrayList<>(highlightings);
            sortedHighlightings.sort((l, r) -> {
                int byLine = l.getStartLine() - r.getStartLine();
                return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
            });

            for (ClangHighlighting highlighting : sortedHighlightings) {
                // The file facade is requested again on every pass through the loop, always with
                // the same virtual file and document.
                makeHighlighting(highlighting, file, facade.getFileFacade(file.getVirtualFile(), editor.getDocument()), holder);
            }
        }

    }

    private static void makeHighlighting(@NotNull ClangHighlighting highlighting, @NotNull PsiFile file, @NotNull ClangFileFacade fileFacade, @NotNull HighlightInfoHolder holder) {
        if (highlighting == null) {
            reportNullArgument(4);
        }

        if (file == null) {
            reportNullArgument(5);
        }

        if (fileFacade == null) {
            reportNullArgument(6);
        }

        if (holder == null) {
            reportNullArgument(7);
        }

        // A null range or a zero-length range produces no highlight info.
        TextRange clangRange = ClangDiagnosticUtils.createClangTextRange(highlighting, fileFacade);
        if (clangRange != null) {
            if (clangRange.getLength() > 0) {
                try {
                    // The highlighting type names a static TextAttributesKey field of OCHighlightingKeys
                    Field field = OCHighlightingKeys.class.getDeclaredField(highlighting.getType());
                    // The field is static, so the object passed to get is ignored.
                    Object textAttributesKey = field.get(OCHighlightingKeys.class);
                    // While rainbow highlighting is on for the global scheme and the file's
                    // language, parameters and locals get no info here. When it is off, they are
                    // handled like every other key.
                    if (textAttributesKey == OCHighlightingKeys.PARAMETER || textAttributesKey == OCHighlightingKeys.LOCAL_VARIABLE) {
                        EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
                        if (RainbowHighlighter.isRainbowEnabledWithInheritance(scheme, file.getLanguage())) {
                            return;
                        }
                    }

                    // A field that exists but holds no TextAttributesKey throws
                    // IllegalArgumentException, which neither catch clause below handles.
                    if (textAttributesKey instanceof TextAttributesKey) {
                        HighlightInfo info = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).problemGroup(new ClangInfoProblemGroup()).range(clangRange).textAttributes((TextAttributesKey)textAttributesKey).create();
                        holder.add(info);
                    } else {
                        throw new IllegalArgumentException("Incorrect highlighting type " + highlighting.getType());
                    }
                } catch (NoSuchFieldException e) {
                    // With assertions disabled, an unknown type name is silently skipped.
                    assert false : "Unknown highlighting type: " + highlighting.getType();
                } catch (IllegalAccessException e) {
                    assert false : "Can't get highlighting type " + highlighting.getType();
                }

            }
        }
    }

    private static void reportNullArgument(int index) {
        Object[] args = new Object[3];
        switch (index) {
            case 1:
            case 5:
                args[0] = "file";
                break;
            case 2:
                args[0] = "editor";
                break;
            case 3:
            case 7:
                args[0] = "holder";
                break;
            case 4:
                args[0] = "highlighting";
                break;
            case 6:
                args[0] = "fileFacade";
                break;
            case 0:
            default:
                args[0] = "facade";
        }

        args[1] = "com/jetbrains/cidr/lang/daemon/clang/clangd/annotator/ClangAnnotationUtil";
        switch (index) {
            case 4:
            case 5:
            case 6:
            case 7:
                args[2] = "makeHighlighting";
                break;
            default:
                args[2] = "makeHighlightings";
        }

        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(msg);
    }
}
