/*
 * Decides which diagnostics from clangd reach the editor and converts their line/column positions
 * into document offsets. filterDiagnostics is the main path: it drops low-severity diagnostics
 * silently, drops driver, target-related, unwanted or included-file diagnostics with a log line,
 * and drops the rest of the list to ClangdBridge.filterDiagnostics. The private predicates are
 * shared between that filter and reportSuppressed, which picks a log channel by diagnostic kind.
 * The shared SUPPRESSED map is filled once in a static block and only read afterwards.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class ClangDiagnosticUtils {

  /**
   * Keyed by identity, so a lookup matches only the very HighlightSeverity constant instances put
   * here, not another object that merely compares equal.
   */
  private static final IdentityHashMap<HighlightSeverity, Boolean> SUPPRESSED = new IdentityHashMap<>();

  static {
    SUPPRESSED.put(HighlightSeverity.INFORMATION, true);
    SUPPRESSED.put(HighlightSeverity.WEAK_WARNING, true);
  }

  /**
   * Formats the diagnostic as "suppressed [code] path: message", using "<no-file>" when the PSI
   * file has no backing virtual file.
   */
  public static void reportSuppressed(@NotNull PsiFile file, @NotNull ClangDiagnostic diag) {
    String path = file.getVirtualFile() != null ? file.getVirtualFile().getPath() : "<no-file>";
    String msg = "suppressed [" + diag.getCode() + "] " + path + ": " + diag.getMessage();
    // Driver and target diagnostics go straight to the plain warning log; every other suppressed
    // diagnostic is routed through ClangUtils.warnClangd.
    if (isDriverDiagnostic(diag) || isTargetRelatedDiagnostic(diag)) {
      ClangUtils.LOG.warn(msg);
    }
    else {
      ClangUtils.warnClangd(ClangUtils.LOG, msg);
    }
  }

  @NotNull
  public static @Unmodifiable List<? extends ClangDiagnostic> filterDiagnostics(@NotNull PsiFile file,
                                                                                @NotNull Trustworthiness trustworthiness,
                                                                                @NotNull List<ClangDiagnostic> diags) {
    // Checks run in a fixed order and the first match wins, so a diagnostic that is both
    // low-severity and ignored is dropped silently and never logged.
    List<ClangDiagnostic> applyToClangd = ContainerUtil.filter(diags, diag -> {
      // The severity is checked after mapping, so a diagnostic whose own severity is INFORMATION
      // becomes WEAK_WARNING here and is then dropped.
      HighlightSeverity severity = getHighlightSeverity(diag);
      if (SUPPRESSED.containsKey(severity)) {
        return false;
      }
      if (isIgnoredDiagnostic(diag)) {
        reportSuppressed(file, diag);
        return false;
      }
      // Target-dependent diagnostics are unreliable when no target is known
      if (trustworthiness.hasNoTarget() && diag.getCode() != null) {
        switch (diag.getCode()) {
          case "pragma_options_align_mac68k_target_unsupported":
          case "tls_var_aligned_over_maximum":
          case "seh_try_unsupported":
          case "asm_invalid_global_var_reg":
          case "asm_unknown_register_name":
          case "builtin_target_unsupported":
          case "type_unsupported":
          case "objc_method_unsupported_param_ret_type":
          case "attribute_unsupported":
          case "attribute_section_invalid_for_target":
          case "atomic_load_store_uses_lib":
            reportSuppressed(file, diag);
            return false;
        }
      }
      // Unused-include diagnostics survive only while the project's unused-includes inspection is
      // enabled.
      if (isUnusedIncludeDirectiveDiagnostic(diag)) {
        Project project = file.getProject();
        if (!OCInspectionUtil.isInspectionEnabled(project, ClangdBridge.getUnusedIncludesInspection())) {
          reportSuppressed(file, diag);
          return false;
        }
      }
      return true;
    });

    // Survivors of the local checks go through ClangdBridge's own filtering, whose result is
    // returned as is.
    return ClangdBridge.filterDiagnostics(file, trustworthiness, applyToClangd);
  }

  @NotNull
  public static HighlightSeverity getHighlightSeverity(@NotNull ClangDiagnostic diag) {
    HighlightSeverity result;
    if (diag.getSeverity() == HighlightSeverity.ERROR) {
      result = HighlightSeverity.ERROR;
    }
    else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      result = HighlightSeverity.WARNING;
    }
    else if (diag.getSeverity() == HighlightSeverity.INFORMATION) {
      result = HighlightSeverity.WEAK_WARNING;
    }
    else {
      result = HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING;
    }

    return result;
  }

  public static boolean isIgnoredDiagnostic(@NotNull ClangDiagnostic diag) {
    return isDriverDiagnostic(diag) ||
           isTargetRelatedDiagnostic(diag) || isUnwantedWarning(diag) ||
           ClangUtils.isFromIncludedFile(diag);
  }

  /**
   * Matches by prefix on either an internal code or a -W flag name, e.g. "warn_unused_variable"
   * gives true, while "warn_unused_result" and "-Wunused-result" give false because the
   * result-usage check is tested first.
   */
  public static boolean isUnusedDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    @NonNls String name = diagnostic.getCode();
    if (name == null) return false;
    if (name.startsWith("warn_unused_result") || name.startsWith("-Wunused-result")) return false;
    return name.startsWith("warn_unused_") || name.startsWith("-Wunused");
  }

  public static boolean isUnusedIncludeDirectiveDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    return StringUtil.equals(ClangDiagnosticUtils.CLANG_UNUSED_INCLUDE_DIAG_ID, diagnostic.getCode());
  }

  @Nullable
  public static TextRange createClangTextRange(@NotNull ClangDiagnostic diag, @NotNull ClangFileFacade helper) {
    // Stops early if the current operation was canceled, before any offset lookup.
    CidrConcurrentUtilsKt.checkCanceled();
    return createClangTextRange(diag.getStartLine(), diag.getStartColumn(), diag.getEndLine(), diag.getEndColumn(), helper);
  }

  @Nullable
  public static TextRange createClangTextRange(@NotNull ClangHighlighting highlighting, @NotNull ClangFileFacade helper) {
    CidrConcurrentUtilsKt.checkCanceled();
    return createClangTextRange(
      highlighting.getStartLine(),
      highlighting.getStartColumn(),
      highlighting.getEndLine(),
      highlighting.getEndColumn(),
      helper);
  }

  @Nullable
  private static TextRange createClangTextRange(int startLine, int startColumn, int endLine, int endColumn, @NotNull ClangFileFacade helper) {
    try {
      final int startLineOffset = helper.getLineStartOffset(startLine);
      final int endLineOffset = helper.getLineStartOffset(endLine);
      // Only the two line starts are compared here; if the end line begins before the start line,
      // null is returned without logging.
      if (!TextRange.isProperRange(startLineOffset, endLineOffset)) {
        return null;
      }

      return new TextRange(
        startLineOffset + startColumn,
        endLineOffset + endColumn);
    }
    catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
      ClangUtils.LOG.error(ex);
      return null;
    }
  }

  private static boolean isDriverDiagnostic(@NotNull ClangDiagnostic diag) {
    return diag.getCode() != null && diag.getCode().startsWith("drv_");
  }

  private static boolean isTargetRelatedDiagnostic(@NotNull ClangDiagnostic diag) {
    String code = diag.getCode();
    // Covers only unknown CPU, FP-math and ABI target errors; other target messages are handled by
    // the no-target switch in filterDiagnostics.
    return code != null && switch (code) {
      case "target_unknown_cpu", "target_unknown_fpmath", "target_unknown_abi" -> true;
      default -> false;
    };
  }

  private static boolean isUnwantedWarning(@NotNull ClangDiagnostic diag) {
    return Objects.equals(diag.getCode(), "-Wunknown-warning-option") ||
           Objects.equals(diag.getCode(), "-Wexperimental-header-units");
  }

  /**
   * The same code string is matched by isUnusedIncludeDirectiveDiagnostic, so changing it changes
   * which diagnostics the inspection setting controls.
   */
  @NotNull
  public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
}
