/*
 * Wraps a textDocument/didChange for one file and, once the change is applied, updates the
 * recorded remote state of that file. create copies the LSP params into the extended params,
 * adding the saved flag and the version. sendNotificationImpl delivers them. toNextRemoteState
 * stores the whole text when the change replaces the document, stores the saved flag, and marks
 * the file as not parsed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Gives clangd a file's new text ({@code textDocument/didChange}); a file clangd has not opened is one it only reads,
 * such as the injected macros file.
 */
public final class ClangChangeNotification extends ClangFileBasedNotification<ClionDidChangeTextDocumentParams> {
  private ClangChangeNotification(@NotNull ClangDaemonContext context, @NotNull String url, int version,
                                  @NotNull ClionDidChangeTextDocumentParams params) {
    super(context, url, version, true, params);
  }

  public static @NotNull ClangChangeNotification create(@NotNull ClangDaemonContext context, @NotNull String url, int version,
                                                        @NotNull DidChangeTextDocumentParams params, boolean saved) {
    // The same version becomes both the notification's version and contentVersion in the params,
    // so the two always agree.
    return new ClangChangeNotification(context, url, version, new ClionDidChangeTextDocumentParams(
      params.getTextDocument(), params.getContentChanges(), saved, version));
  }

  /**
   * Always returns true, because a notification gets no answer and so has no failure to report
   * here.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ClionDidChangeTextDocumentParams params) {
    server.getTextDocumentService().didChange(params);
    return true;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    return doSend(server, myParams);
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ClionDidChangeTextDocumentParams params) {
    super.toNextRemoteState(wf, params);
    List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
    // Only a single change with no range carries the complete new text. One or more ranged edits
    // leave the stored CONTENT as it was.
    if (changes.size() == 1 && changes.get(0).getRange() == null) {
      wf.put(RemoteWorkspaceFile.CONTENT, changes.get(0).getText());
    }
    // The saved flag is recorded even when the text itself is not.
    wf.put(RemoteWorkspaceFile.IS_SAVED, params.getSaved());
    // Any change, including one that only saves, invalidates the last parse, so the file has to be
    // parsed again.
    wf.put(RemoteWorkspaceFile.IS_PARSED, false);
  }
}
