/*
 * Builds and sends a didOpen for one file: create prepares the LSP parameters through doPrepare,
 * and sending calls doSend. Once the message is sent, the per-file override records the file as
 * opened, with the sent text and saved flag, and marks it not parsed. doPrepare and doSend are
 * static and package-visible, so other code in the package can build and send the same message.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.jetbrains.annotations.NotNull;

/**
 * Opens a file in clangd with its text ({@code textDocument/didOpen}).
 */
public final class ClangOpenNotification extends ClangFileBasedNotification<ClangOpenNotification.OpenData> {
  /**
   * Keeps the text and the saved flag next to the LSP parameters because the remote state needs
   * them after sending.
   */
  public static final class OpenData {
    final @NotNull DidOpenTextDocumentParams params;
    final @NotNull String content;
    final boolean saved;

    private OpenData(@NotNull DidOpenTextDocumentParams params, @NotNull String content, boolean saved) {
      this.params = params;
      this.content = content;
      this.saved = saved;
    }
  }

  private ClangOpenNotification(@NotNull ClangDaemonContext context, @NotNull String url, int version, @NotNull OpenData data) {
    // Passes true for requiresRecover, so an open starts or restarts the server rather than being
    // skipped.
    super(context, url, version, true, data);
  }

  public static @NotNull ClangOpenNotification create(@NotNull ClangDaemonContext context, @NotNull String url, int version,
                                                      @NotNull String content, boolean saved) {
    return new ClangOpenNotification(context, url, version, doPrepare(context, url, version, content, saved));
  }

  static @NotNull OpenData doPrepare(@NotNull ClangDaemonContext context, @NotNull String url, int version, @NotNull String content,
                                     boolean saved) {
    // Only a .c suffix gives language c; every other URL, .h headers included, is sent as cpp.
    String languageId = url.endsWith(".c") ? "c" : "cpp";
    TextDocumentItem item = new TextDocumentItem(context.getUrlConverter().toUriFromUrl(url), languageId, version, content);
    return new OpenData(new DidOpenTextDocumentParams(item), content, saved);
  }

  static boolean doSend(@NotNull ClangServer server, @NotNull OpenData data) {
    server.getTextDocumentService().didOpen(data.params);
    return true;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    return doSend(server, myParams);
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull OpenData data) {
    super.toNextRemoteState(wf, data);
    wf.put(RemoteWorkspaceFile.IS_OPENED, true);
    wf.put(RemoteWorkspaceFile.CONTENT, data.content);
    wf.put(RemoteWorkspaceFile.IS_SAVED, data.saved);
    // A newly opened text has not been parsed yet, so any earlier parse flag is cleared.
    wf.put(RemoteWorkspaceFile.IS_PARSED, false);
  }
}
