package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCustomTaskResultParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingEventParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionParseResultParams;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;
import org.jetbrains.annotations.NotNull;

/**
 * What clion-clangd sends to the IDE: the language client's messages (preamble statistics come as telemetry events),
 * the diagnostics of each parse, an indexer's indexing events, and the results of its custom tasks.
 */
public interface ClangClient extends LanguageClient {
  /**
   * Each string is the JSON-RPC method name the server sends, so renaming one stops that message
   * from being delivered here.
   */
  @JsonNotification("clion/parseResult")
  void clionParseResult(@NotNull ClionParseResultParams params);

  @JsonNotification("clion/indexingEvent")
  void clionIndexingEvent(@NotNull ClionIndexingEventParams params);

  @JsonNotification("clion/customTaskResult")
  void clionCustomTaskResult(@NotNull ClionCustomTaskResultParams params);
}
