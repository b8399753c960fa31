package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangCrashReporter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCrashHandler;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;

/**
 * What a clangd session works with: its project and kind, the IDE facade, both sides of its workspace, how the server
 * is started and bound, and its statistics. Disposing it stops the session.
 */
public interface ClangDaemonContext extends Disposable {
  /** Compile commands given by hand, by file path; "UseThisCommandToParseHeaders" gives the one for headers. */
  Key<Map<String, List<String>>> USER_DEFINED_COMPILATION_COMMANDS = Key.create("USER_DEFINED_COMPILATION_COMMANDS");

  /** Set on a project to keep the health monitor from killing a clangd that seems stuck. */
  Key<Boolean> DISABLE_HEALTH_MONITOR = Key.create("CLANGD_DISABLE_HEALTH_MONITOR");

  /** Set on a project to keep the memory watchdog from restarting a clangd over its limit. */
  Key<Boolean> DISABLE_MEMORY_LIMIT = Key.create("CLANGD_DISABLE_MEMORY_LIMIT");

  /**
   * The project the session belongs to.
   */
  @NotNull Project getProject();

  /** The session's name in logs and thread names: "main" for the editor's clangd. */
  @NotNull String getDescriptor();

  boolean isRegularIndexer();

  boolean isStatelessIndexer();

  /**
   * True for either of the two indexer kinds.
   */
  boolean isAnyIndexer();

  /**
   * True once the session has been disposed; it does not go back.
   */
  boolean isStopped();

  /** Whether listeners may still be told of the session's events. */
  boolean canPublishMessage();

  /**
   * The project's bus; check canPublishMessage before publishing on it.
   */
  @NotNull MessageBus getMessageBus();

  @NotNull ClangIdeFacade getIdeFacade();

  @NotNull ClangUrlConverter getUrlConverter();

  @NotNull ClangRemoteWorkspace getRemoteWorkspace();

  @NotNull ClangLocalWorkspace getLocalWorkspace();

  @NotNull ClangCrashHandler getCrashHandler();

  /** Reports the crashes of the session's server. */
  @NotNull ClangCrashReporter getCrashReporter();

  /**
   * The custom task requests waiting for results; all of them fail when the server stops.
   */
  @NotNull ClangCustomRequests getCustomRequests();

  @NotNull ClangTelemetry getTelemetry();

  @NotNull ClangMessagesFilter getMessagesFilter();

  @NotNull ProcessServerConnectionProvider getConnectionProvider();

  @NotNull ClangClientServerProvider getClientServerProvider();

  /**
   * Looked up for the project on each call.
   */
  @NotNull ClangdSettings getSettings();

  /** Where clangd keeps the C++20 modules it builds. */
  @NotNull String getClangdModulesPath();

  /** The version of the clion-clangd protocol this client speaks. */
  int getCLionDaemonVersion();

  /** Whether the clangd is one that {@code CLANGD_PATH} names rather than the bundled one. */
  boolean isCustomClangdUsed();

  /** How often the memory watchdog asks clangd for its memory. */
  long getMemoryWatcherDelayMs();
}
