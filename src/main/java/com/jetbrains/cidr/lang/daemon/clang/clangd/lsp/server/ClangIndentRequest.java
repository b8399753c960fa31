/*
 * Requests on-type formatting for a document through the standard LSP text document service, and
 * converts each returned text edit into a line/column replacement. Besides the parameters sent to
 * the server, it keeps the document URL only to report that document's content as the one property
 * it reads.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangIndentRequest extends ClangAbstractRequest<DocumentOnTypeFormattingParams, List<ClangLineColReplace>> implements ClangPlannedInteraction {
  @NotNull
  private final String myUrl;

  public ClangIndentRequest(@NotNull String url, @NotNull DocumentOnTypeFormattingParams params) {
    super(params);
    this.myUrl = url;
  }

  @Override
  @Nullable
  public List<Pair<String, ClangProperty>> getReadProperties() {
    // Declares a read of exactly one property, the content of the document being indented.
    return Collections.singletonList(Pair.create(this.myUrl, ClangProperty.Content));
  }

  @Override
  @Nullable
  protected CompletableFuture<List<ClangLineColReplace>> sendRequest(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // ContainerUtil.map keeps the server's edit order when building the replacements.
    return server.getTextDocumentService().onTypeFormatting(this.myParams).thenApply((textEdits) -> {
      // the server may answer with no edits at all
      return textEdits != null ? ContainerUtil.map(textEdits, ClangLineColReplace::new) : null;
    });
  }
}
