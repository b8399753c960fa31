package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFlushCustomTasksParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerStartParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPreprocessedReportParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunBuildDfaParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClangTidyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClazyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The clion-clangd server: a language server with the IDE's own requests and notifications. Its answers and the parse
 * results come back through {@link ClangClient}.
 */
public interface ClangServer extends LanguageServer {
  /** The JSON-RPC endpoint the server is reached through; not a message of the protocol. */
  @NotNull Endpoint getRemoteEndpoint();

  /**
   * The annotation's string is the JSON-RPC method name sent on the wire and must match the
   * server's exactly. The Java method name plays no part.
   */
  @JsonRequest("clion/modeOn")
  CompletableFuture<Object> clionModeOn(@NotNull ClionModeParams params);

  @JsonRequest("clion/setIndexerOpts")
  CompletableFuture<Boolean> clionSetIndexerOpts(@NotNull ClionIndexerParams params);

  @JsonRequest("clion/indexerStart")
  CompletableFuture<Object> clionIndexerStart(@NotNull ClionIndexerStartParams params);

  @JsonRequest("clion/indexerCommand")
  CompletableFuture<Boolean> clionIndexerCommand(@NotNull ClionIndexerCommandParams params);

  /** Parses a file; its diagnostics come back as {@link ClangClient#clionParseResult}. */
  @JsonNotification("clion/reparse")
  void clionReparse(@NotNull ClionReparseTextDocumentParams params);

  /**
   * A request: the future completes with the server's answer, or exceptionally if the server
   * returns an error.
   */
  @JsonRequest("clion/rangeFormatting")
  CompletableFuture<List<TextEdit>> clionRangeFormatting(@NotNull CLionDocumentRangeFormattingParams params);

  /**
   * A notification gets no answer, so the caller cannot tell when, or whether, the server has
   * applied it.
   */
  @JsonNotification("clion/moduleMappingsChanged")
  void clionModuleMappingsChanged(@NotNull CLionModuleMappingParams params);

  @JsonNotification("clion/reloadIndex")
  void clionReloadIndex(@NotNull ClionReloadIndexParams params);

  /**
   * The graph is named only by a document identifier, that is, its uri.
   */
  @JsonNotification("clion/reloadGraph")
  void clionReloadGraph(@NotNull TextDocumentIdentifier graph);

  /**
   * Sent directly, this batch is not recorded in the remote workspace. ClangSetCDBNotification
   * sends it and records it together.
   */
  @JsonNotification("clion/setCDB")
  void clionSetCDB(@NotNull ClionSetCDBParams params);

  /** The memory the server uses now. */
  @JsonRequest("clion/memoryUsage")
  CompletableFuture<ClangMemoryUsageInfo> clionMemoryUsage();

  /** A file's text as the compiler sees it, with its compile command, macros and last diagnostics, for a bug or crash report. */
  @JsonRequest("clion/preprocessedReport")
  CompletableFuture<ClangPreprocessedReport> clionPreprocessedReport(@NotNull ClionPreprocessedReportParams params);

  /** A dump of the server's state, for debugging. */
  @JsonRequest("clion/requestServerState")
  CompletableFuture<String> clionRequestServerState();

  /**
   * Custom tasks of an indexer: a new batch gives its id; tasks are added to it, then a flush runs them (or drops the
   * batch). Each request's result comes back as {@link ClangClient#clionCustomTaskResult}.
   */
  @JsonRequest("clion/newCustomTasksBatch")
  CompletableFuture<Integer> clionNewCustomTasksBatch();

  /**
   * This adds to a batch opened by clionNewCustomTasksBatch and not yet flushed.
   */
  @JsonRequest("clion/addBuildDfaTasks")
  CompletableFuture<Object> clionAddBuildDfaTasks(@NotNull ClionRunBuildDfaParams params);

  @JsonRequest("clion/addClangTidyTasks")
  CompletableFuture<Object> clionAddClangTidyTasks(@NotNull ClionRunClangTidyParams params);

  @JsonRequest("clion/addClazyTasks")
  CompletableFuture<Object> clionAddClazyTasks(@NotNull ClionRunClazyParams params);

  @JsonRequest("clion/flushCustomTasksBatch")
  CompletableFuture<Object> clionFlushCustomTasksBatch(@NotNull ClionFlushCustomTasksParams params);
}
