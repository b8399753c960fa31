package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's clangd service.
 */
public final class ClangLanguageServiceProvider {
  private ClangLanguageServiceProvider() {
  }

  public static @Nullable ClangLanguageService getIfStarted(@NotNull Project project) {
    return project.isDisposed() ? null : project.getService(ClangdLanguageServiceProvider.class).getIfStarted();
  }

  public static @Nullable ClangLanguageService getOrStart(@NotNull Project project) {
    return project.isDisposed() ? null : project.getService(ClangdLanguageServiceProvider.class).getOrStart();
  }
}
