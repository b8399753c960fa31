package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPreprocessedReportParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * Asks clangd for the preprocessed report of a file. A server that has not parsed the file yet (one just started) parses
 * it first, so that it has the file's compile command.
 */
public final class ClangPreprocessedReportRequest extends ClangAbstractRequest<ClionPreprocessedReportParams, ClangPreprocessedReport>
  implements ClangASTReadRequest {
  /**
   * The file the report is for; as the AST file URL, it is the file a new server parses first.
   */
  private final @NotNull String myUrl;

  public ClangPreprocessedReportRequest(@NotNull String url, @NotNull ClionPreprocessedReportParams params) {
    super(params);
    myUrl = url;
  }

  @Override
  public @NotNull String getAstFileUrl() {
    return myUrl;
  }

  @Override
  protected @Nullable CompletableFuture<ClangPreprocessedReport> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // lsp4j's remote proxy returns a future for each request, so the result waits for clangd's
    // answer rather than completing with null.
    return server.clionPreprocessedReport(myParams);
  }
}
