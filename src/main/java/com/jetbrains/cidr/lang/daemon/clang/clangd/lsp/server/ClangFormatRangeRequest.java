/*
 * Asks the clangd server to format a range of a document through a custom range-formatting call,
 * and turns the text edits it returns into line/column replacements. The parameters go to the
 * server unchanged, while the document URL is kept only to declare which document's content the
 * request reads.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatRangeRequest extends ClangAbstractRequest<CLionDocumentRangeFormattingParams, List<ClangLineColReplace>> implements ClangPlannedInteraction {
  @NotNull
  private final String myUrl;

  public ClangFormatRangeRequest(@NotNull String url, @NotNull CLionDocumentRangeFormattingParams params) {
    super(params);
    this.myUrl = url;
  }

  @Override
  @Nullable
  public List<Pair<String, ClangProperty>> getReadProperties() {
    // A single entry, since the request depends only on the content of the one document being
    // formatted.
    return Collections.singletonList(Pair.create(this.myUrl, ClangProperty.Content));
  }

  @Override
  @Nullable
  protected CompletableFuture<List<ClangLineColReplace>> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Each edit is mapped to a ClangLineColReplace in the same order; a null reply stays null
    // rather than becoming an empty list.
    return server.clionRangeFormatting(this.myParams).thenApply((textEdits) -> {
      return textEdits != null ? ContainerUtil.map(textEdits, (textEdit) -> {
        return new ClangLineColReplace(textEdit);
      }) : null;
    });
  }
}
