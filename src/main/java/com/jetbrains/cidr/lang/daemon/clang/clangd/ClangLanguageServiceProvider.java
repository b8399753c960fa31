package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's clangd services.
 */
public final class ClangLanguageServiceProvider {
  private final @NotNull ClangdLanguageServiceProvider myProvider;

  /**
   * Private: instances come only from getProvider, which wraps the project's service anew on each
   * call.
   */
  private ClangLanguageServiceProvider(@NotNull ClangdLanguageServiceProvider provider) {
    myProvider = provider;
  }

  /** The project's provider; null for a closed project. */
  public static @Nullable ClangLanguageServiceProvider getProvider(@NotNull Project project) {
    return project.isDisposed() ? null : new ClangLanguageServiceProvider(project.getService(ClangdLanguageServiceProvider.class));
  }

  /**
   * Null for a closed project, or when the editor's clangd is not running.
   */
  public static @Nullable ClangLanguageService getIfStarted(@NotNull Project project) {
    ClangLanguageServiceProvider provider = getProvider(project);
    return provider != null ? provider.getIfStarted() : null;
  }

  /**
   * Goes to the project's service directly, without a wrapper; null for a closed project.
   */
  public static @Nullable ClangLanguageService getOrStart(@NotNull Project project) {
    return project.isDisposed() ? null : project.getService(ClangdLanguageServiceProvider.class).getOrStart();
  }

  /** The editor's clangd, if it is running. */
  public @Nullable ClangLanguageService getIfStarted() {
    return myProvider.getIfStarted();
  }

  /** The indexer clangd, if it is running; no indexer is started in this build. */
  public @Nullable ClangLanguageService getIfStartedIndexer() {
    // Always null, whatever the state of the project.
    return null;
  }

  /** The stateless indexer clangd, if it is running. */
  public @Nullable ClangLanguageService getIfStartedStatelessIndexer() {
    return myProvider.getIfStartedStatelessIndexer();
  }

  /** The stateless indexer clangd, started if it is on for the project; null if it is off. */
  public @Nullable ClangdIndexerService getOrStartStatelessIndexer() {
    return myProvider.getOrStartStatelessIndexer();
  }
}
