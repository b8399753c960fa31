package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A clangd instance working for a project.
 */
public interface ClangLanguageService {
  /**
   * The kinds of clangd instance; ClangdBridge.isClangdKindSupported says which kinds this build
   * has.
   */
  enum Kind {Clangd, Indexer, StatelessIndexer}

  /** Stops the server; it starts again on the next request. */
  @NotNull ClangStopData shutDownServer();

  /** The server's memory now; null when it is down. */
  @NotNull Future<ClangMemoryUsageInfo> getMemoryStat();

  /** The native stacks of the server's threads, or why there are none. */
  @NotNull String getNativeStacktrace();

  @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  boolean isIndexer();

  /** Whether the service has not been stopped for good. */
  boolean isActive();

  @NotNull ClangDaemonContext getContext();

  @NotNull MessageBus getMessageBus();

  /** Disposed when the service stops for good. */
  @NotNull Disposable getAssociatedDisposable();

  @NotNull ClangUrlConverter getUrlConverter();

  @NotNull ClangIdeFacade getClangIdeFacade();

  /** The version of the file's text as clangd gets it. */
  int getVersion(@NotNull VirtualFile file);

  /** Gives the consumer the parse of the file's current text (a parse response), or null when the file cannot be parsed. */
  void runWithParsed(@NotNull VirtualFile file, @NotNull Consumer<Object> consumer);

  /** Asks clangd for the preprocessed text of each file (by URL), with its compile command and last diagnostics, and the macros if asked. */
  @NotNull Future<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> fileUrls, boolean collectMacros);

  /** Stops the service for good. */
  @NotNull ClangStopData stop();
}
