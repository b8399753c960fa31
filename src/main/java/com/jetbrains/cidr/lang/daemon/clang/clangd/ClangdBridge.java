package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * What the clangd client asks of the rest of the C/C++ support.
 */
public final class ClangdBridge {
  /** Set on a project to force clangd's errors shown (true) or hidden (false). */
  public static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");

  /**
   * These count as headers even when no extension pair of the project names them. Matching is
   * case-sensitive.
   */
  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "ipp", "tpp", "cuh");

  private ClangdBridge() {
  }

  /** The source and header extensions the project's files pair up with. */
  public static @NotNull List<FileExtensionPair> getFileExtensions(@NotNull Project project) {
    // The same defaults for every project; the project is not consulted.
    return CommonClangTidyUtil.getDefaultFileExtensions();
  }

  public static boolean isHeaderFile(@NotNull Project project, @NotNull VirtualFile file) {
    String extension = file.getExtension();
    if (extension == null) return false;
    // The project's pairs are checked first, then the fixed set.
    for (FileExtensionPair pair : getFileExtensions(project)) {
      if (pair.myHeaderExt.equals(extension)) return true;
    }
    return HEADER_EXTENSIONS.contains(extension);
  }

  /** Whether the file is a C/C++ source, a translation unit of its own: of a C/C++ kind, and not a header. */
  public static boolean isSourceFile(@NotNull Project project, @NotNull VirtualFile file) {
    // A file whose name gives a C/C++ kind but that is also a header is not a source. For example,
    // foo.cpp is a source and foo.hpp is not.
    return OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, file.getName()) != null && !isHeaderFile(project, file);
  }

  /** Whether this build of the IDE has the given kind of clangd instance. */
  public static boolean isClangdKindSupported(@NotNull ClangLanguageService.Kind kind) {
    // Always true, for every kind.
    return true;
  }

  /** Whether clangd is the only engine of the C/C++ support, as it is in this plug-in. */
  public static boolean isClangdOnlyMode() {
    return true;
  }

  /** Whether clangd's errors and warnings can be shown: clangd serves each of the four features in clangd-only mode. */
  public static boolean getClangErrorsAndWarnings() {
    return isClangdOnlyMode();
  }

  public static boolean getNavigation() {
    return isClangdOnlyMode();
  }

  public static boolean getParameterInfo() {
    return isClangdOnlyMode();
  }

  public static boolean getCompletion() {
    return isClangdOnlyMode();
  }

  /** Whether clangd works on the file: a C/C++ source or header of a project with clangd on. */
  public static boolean isSupported(@NotNull Project project, @Nullable VirtualFile file) {
    // A header counts even when its extension gives no C/C++ kind by name.
    return file != null && ClangUtils.isClangdOn(project) &&
           (OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, file.getName()) != null || isHeaderFile(project, file));
  }

  /** Whether clangd's errors are shown for the file: as the project forces it, else as the settings say. */
  public static boolean isClangdShowErrors(@NotNull Project project, @NotNull VirtualFile file) {
    Boolean forced = project.getUserData(CLANGD_SHOW_ERRORS_ON);
    // The project's value, when set, wins over the settings in both directions.
    if (forced != null) return forced;
    ClangdSettings settings = ClangdSettings.getInstance(project);
    // With no settings, errors are hidden.
    return settings != null && settings.isClangdShowErrors();
  }

  /** The inspection of unused includes, which this build does not have. */
  public static @Nullable Class<? extends OCInspectionBase> getUnusedIncludesInspection() {
    return null;
  }

  /** Lets the rest of the C/C++ support drop the diagnostics it reports itself; it reports none. */
  public static @NotNull List<? extends ClangDiagnostic> filterDiagnostics(@NotNull PsiFile file,
                                                                          @NotNull Trustworthiness trustworthiness,
                                                                          @NotNull List<ClangDiagnostic> diagnostics) {
    // The list comes back as given, with nothing dropped.
    return diagnostics;
  }

  /** Whether the file is under the project's directory or is a source of one of its configurations. */
  public static boolean isInProjectSourcesOrLibraries(@NotNull Project project, @NotNull VirtualFile file) {
    String basePath = project.getBasePath();
    // Path.startsWith compares whole name elements, so with base /work/app a file in /work/app2
    // does not match.
    if (basePath != null && Path.of(file.getPath()).startsWith(Path.of(basePath))) return true;
    // Files outside the base path are looked up in each configuration's sources.
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(project).getConfigurations()) {
      if (configuration.getSources().contains(file)) return true;
    }
    return false;
  }

  /** A new obfuscator for one report, so that a name or path part is renamed the same way all through it. */
  public static @NotNull Obfuscator getObfuscator() {
    return new Obfuscator();
  }
}
