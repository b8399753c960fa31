/*
 * Holds the objects of one clangd session, built only through Builder from a project, a descriptor
 * and a kind. The kind answers the indexer checks and picks the IDE facade. Most helpers are
 * created as fields once per session, while the crash reporter and settings are looked up on each
 * call. dispose sets the stopped flag that isStopped and canPublishMessage read, then stops the
 * facade.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangCrashReporter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCrashHandler;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspaceImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.Objects;

public final class ClangDaemonContextImpl implements ClangDaemonContext {
  /** The version of the clion-clangd protocol: the server's {@code initialize} answer must name it. */
  public static final int CLION_DAEMON_VERSION = 1;
  /**
   * Three seconds between the memory watchdog's queries, returned by getMemoryWatcherDelayMs.
   */
  private static final long MEMORY_WATCHER_DELAY_MS = 3_000;

  private final @NotNull Project myProject;
  private final @NotNull String myDescriptor;
  private final @NotNull ClangLanguageService.Kind myKind;
  private final @NotNull ClangIdeFacade myIdeFacade;
  private final @NotNull ClangUrlConverter myUrlConverter = new ClangUrlConverter();
  private final @NotNull ClangRemoteWorkspace myRemoteWorkspace = new ClangRemoteWorkspaceImpl();
  private final @NotNull ClangLocalWorkspace myLocalWorkspace = new ClangLocalWorkspace();
  /**
   * Field initializers run in declaration order before the constructor body, so when the handler
   * receives this, the fields below and those set in the constructor are still unset.
   */
  private final @NotNull ClangCrashHandler myCrashHandler = new ClangCrashHandler(this);
  private final @NotNull ClangCustomRequests myCustomRequests = new ClangCustomRequests();
  private final @NotNull ClangTelemetry myTelemetry = new ClangTelemetry();
  private final @NotNull ProcessServerConnectionProvider myConnectionProvider = new ProcessServerConnectionProvider();
  private final @NotNull ClangClientServerProvider myClientServerProvider = new ClangClientServerProvider();
  private final @NotNull ClangMessagesFilter myMessagesFilter;
  /**
   * volatile so that a dispose on one thread is seen by isStopped and canPublishMessage on others.
   */
  private volatile boolean myStopped;

  private ClangDaemonContextImpl(@NotNull Builder builder) {
    myProject = builder.myProject;
    myDescriptor = builder.myDescriptor;
    myKind = builder.myKind;
    // isAnyIndexer reads myKind, so myKind must be assigned first; Indexer and StatelessIndexer
    // get the indexer facade, Clangd gets the editor one.
    myIdeFacade = isAnyIndexer() ? new ClangIndexerIdeFacadeImpl(myDescriptor) : new ClangIdeFacadeImpl(myDescriptor);
    // Made last, so the filter receives a context whose kind and facade are already set.
    myMessagesFilter = new ClangMessagesFilterImpl(this);
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull String getDescriptor() {
    return myDescriptor;
  }

  @Override
  public boolean isRegularIndexer() {
    return myKind == ClangLanguageService.Kind.Indexer;
  }

  @Override
  public boolean isStatelessIndexer() {
    return myKind == ClangLanguageService.Kind.StatelessIndexer;
  }

  @Override
  public boolean isAnyIndexer() {
    return isRegularIndexer() || isStatelessIndexer();
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  @Override
  public boolean canPublishMessage() {
    // Turns false as soon as either the session is disposed or its project is.
    return !myStopped && !myProject.isDisposed();
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    return myProject.getMessageBus();
  }

  @Override
  public @NotNull ClangIdeFacade getIdeFacade() {
    return myIdeFacade;
  }

  @Override
  public @NotNull ClangUrlConverter getUrlConverter() {
    return myUrlConverter;
  }

  @Override
  public @NotNull ClangRemoteWorkspace getRemoteWorkspace() {
    return myRemoteWorkspace;
  }

  @Override
  public @NotNull ClangLocalWorkspace getLocalWorkspace() {
    return myLocalWorkspace;
  }

  @Override
  public @NotNull ClangCrashHandler getCrashHandler() {
    return myCrashHandler;
  }

  @Override
  public @NotNull ClangCrashReporter getCrashReporter() {
    // Not cached: each call asks the application for the service.
    return ApplicationManager.getApplication().getService(ClangCrashReporter.class);
  }

  @Override
  public @NotNull ClangCustomRequests getCustomRequests() {
    return myCustomRequests;
  }

  @Override
  public @NotNull ClangTelemetry getTelemetry() {
    return myTelemetry;
  }

  @Override
  public @NotNull ClangMessagesFilter getMessagesFilter() {
    return myMessagesFilter;
  }

  @Override
  public @NotNull ProcessServerConnectionProvider getConnectionProvider() {
    return myConnectionProvider;
  }

  @Override
  public @NotNull ClangClientServerProvider getClientServerProvider() {
    return myClientServerProvider;
  }

  @Override
  public @NotNull ClangdSettings getSettings() {
    // Looked up per call; requireNonNull makes a missing settings instance fail here rather than
    // at a later use.
    return Objects.requireNonNull(ClangdSettings.getInstance(myProject));
  }

  @Override
  public @NotNull String getClangdModulesPath() {
    // The descriptor is a path segment, so each session gets its own folder; for example "main"
    // gives <system path>/clangd/modules/main.
    return Path.of(PathManager.getSystemPath(), "clangd", "modules", myDescriptor).toString();
  }

  @Override
  public int getCLionDaemonVersion() {
    return CLION_DAEMON_VERSION;
  }

  @Override
  public boolean isCustomClangdUsed() {
    // Asks ClangUtils for the clangd path on each call and keeps only its flag.
    return ClangUtils.getClangdPath().second;
  }

  @Override
  public long getMemoryWatcherDelayMs() {
    return MEMORY_WATCHER_DELAY_MS;
  }

  @Override
  public void dispose() {
    // The flag is set before the facade stops, so canPublishMessage is already false while the
    // facade shuts down.
    myStopped = true;
    myIdeFacade.stop();
  }

  public static final class Builder {
    private final @NotNull Project myProject;
    private final @NotNull String myDescriptor;
    private final @NotNull ClangLanguageService.Kind myKind;

    public Builder(@NotNull Project project, @NotNull String descriptor, @NotNull ClangLanguageService.Kind kind) {
      myProject = project;
      myDescriptor = descriptor;
      myKind = kind;
    }

    /** A builder of an editor session, as the crash reports start it. */
    public Builder(@NotNull String descriptor, @NotNull Project project) {
      // Editor sessions use Kind.Clangd, so this context gets the non-indexer facade.
      this(project, descriptor, ClangLanguageService.Kind.Clangd);
    }

    public @NotNull ClangDaemonContext build() {
      // Returns the interface type; create returns the concrete class for callers that need it.
      return create();
    }

    public @NotNull ClangDaemonContextImpl create() {
      return new ClangDaemonContextImpl(this);
    }
  }
}
