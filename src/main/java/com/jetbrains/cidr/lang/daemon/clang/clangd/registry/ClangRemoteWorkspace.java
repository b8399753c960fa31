package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * What the clangd process holds, as the IDE has sent it: its files, the unsaved ones, the loaded index and graph, the
 * compilation database and the C++20 module mapping. It is replayed onto a new process after a restart.
 */
public interface ClangRemoteWorkspace extends ClangWorkspace<RemoteWorkspaceFile> {
  /**
   * The URLs of the files whose unsaved text clangd holds, so that text can be sent again after a
   * restart.
   */
  @NotNull Set<String> getUnsavedFiles();

  /**
   * Null when there is no index to load; otherwise kept so a restarted process can load it again.
   */
  @Nullable String getLoadedIndexParams();

  void setLoadedIndexParams(@NotNull String uri);

  @Nullable CLionModuleMappingParams getCpp20ModuleMapping();

  /**
   * Null leaves no module mapping to replay.
   */
  void setCpp20ModuleMapping(@Nullable CLionModuleMappingParams mapping);

  @Nullable String getLoadedGraphUri();

  void setLoadedGraphUri(@NotNull String uri);

  @NotNull Iterable<ClionSetCDBParams> getCDBs();

  /**
   * Recorded so that a new process after a restart is sent the same databases.
   */
  void addOrSetCDB(@NotNull ClionSetCDBParams params);

  boolean isOpenedRemotely(@NotNull String url);

  boolean isClosedRemotely(@NotNull String url);

  boolean isParsed(@NotNull String url);

  ClionReparseTextDocumentParams getReparseParams(@NotNull String url);

  String getContent(@NotNull String url);

  boolean isPaused();

  void setPaused(boolean isPaused);
}
