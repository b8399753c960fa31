/*
 * Creates at most one editor service and one stateless indexer per project, each under the
 * object's lock, and publishes only the editor service's start. The getIfStarted methods read the
 * volatile fields without locking, so they return null while a start is still underway.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's editor clangd ("main"), started on first use when clangd is on, and its stateless indexer, started on first
 * use when that is on; both are stopped with the project.
 */
public final class ClangdLanguageServiceProviderImpl implements ClangdLanguageServiceProvider, Disposable {
  private final @NotNull Project myProject;
  private volatile @Nullable ClangdLanguageService myService;
  private volatile @Nullable ClangdIndexerService myStatelessIndexer;

  public ClangdLanguageServiceProviderImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @Nullable ClangLanguageService getIfStarted() {
    return myService;
  }

  @Override
  public synchronized @Nullable ClangLanguageService getOrStart() {
    // If the project is disposed or clangd is off, this returns null and stores nothing, so a
    // later call tries again.
    if (myService == null && !myProject.isDisposed() && ClangUtils.isClangdOn(myProject)) {
      myService = new ClangdLanguageService(new ClangDaemonContextImpl.Builder(myProject, "main", ClangLanguageService.Kind.Clangd).build());
      // syncPublisher runs the listeners on this thread, while the lock is held and after the
      // field is set.
      myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStarted(myService);
    }
    return myService;
  }

  @Override
  public @Nullable ClangdIndexerService getIfStartedStatelessIndexer() {
    return myStatelessIndexer;
  }

  @Override
  public synchronized @Nullable ClangdIndexerService getOrStartStatelessIndexer() {
    if (myStatelessIndexer == null && !myProject.isDisposed() && ClangUtils.isClangdStatelessIndexerOn(myProject)) {
      myStatelessIndexer = new ClangdIndexerService(
        new ClangDaemonContextImpl.Builder(myProject, "stateless indexer", ClangLanguageService.Kind.StatelessIndexer).build());
    }
    return myStatelessIndexer;
  }

  @Override
  public synchronized void dispose() {
    ClangdLanguageService service = myService;
    // The field is cleared before stop, so getIfStarted no longer returns a service that is
    // stopping.
    myService = null;
    if (service != null) service.stop();
    ClangdIndexerService indexer = myStatelessIndexer;
    myStatelessIndexer = null;
    if (indexer != null) indexer.stop();
  }
}
