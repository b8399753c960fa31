package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Set;

/**
 * What the clangd client asks of the rest of the C/C++ support.
 */
public final class ClangdBridge {
  /** Set on a project to force clangd's errors shown (true) or hidden (false). */
  public static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");

  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "ipp", "tpp", "cuh");

  private ClangdBridge() {
  }

  /** The source and header extensions the project's files pair up with. */
  public static @NotNull List<FileExtensionPair> getFileExtensions(@NotNull Project project) {
    return CommonClangTidyUtil.getDefaultFileExtensions();
  }

  public static boolean isHeaderFile(@NotNull Project project, @NotNull VirtualFile file) {
    String extension = file.getExtension();
    if (extension == null) return false;
    for (FileExtensionPair pair : getFileExtensions(project)) {
      if (pair.myHeaderExt.equals(extension)) return true;
    }
    return HEADER_EXTENSIONS.contains(extension);
  }

  /** Whether this build of the IDE has the given kind of clangd instance. */
  public static boolean isClangdKindSupported(@NotNull ClangLanguageService.Kind kind) {
    return true;
  }
}
