/*
 * Base for notifications tied to one file URL and version: send runs the subclass's
 * sendNotificationImpl and, only when that reports something was sent, records the file's new
 * remote state. Recording goes through ws.modify with the URL, whose callback calls the per-file
 * overload. Subclasses override that overload, calling super first so VERSION and OP_CLASS are
 * stored, then put their own keys. Skips and rejections are only traced to the log by name.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;

/**
 * A notification about one file of a version; once sent, the remote workspace records the file's new state.
 */
public abstract class ClangFileBasedNotification<T> implements ClangInteraction {
  protected static final Logger LOG = Logger.getInstance(ClangFileBasedNotification.class);

  protected final @NotNull ClangDaemonContext myContext;
  protected final @NotNull String myUrl;
  protected final int myVersion;
  private final boolean myRequiresRecover;
  protected final @NotNull T myParams;

  protected ClangFileBasedNotification(@NotNull ClangDaemonContext context, @NotNull String url, int version, boolean requiresRecover,
                                       @NotNull T params) {
    myContext = context;
    myUrl = url;
    myVersion = version;
    myRequiresRecover = requiresRecover;
    myParams = params;
  }

  /** Sends the notification; false if nothing was sent. */
  protected abstract boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);

  @Override
  public String getName() {
    return getClass().getSimpleName() + " " + myUrl + "[" + myVersion + "]";
  }

  @Override
  public final void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // A false result leaves the remote state untouched, so the workspace never records a version
    // that clangd was not sent.
    if (sendNotificationImpl(server, ws)) {
      toNextRemoteState(ws, myParams);
    }
  }

  @Override
  public boolean requiresRecover() {
    return myRequiresRecover;
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    ClangUtils.traceClangd(LOG, getName() + " skipped");
  }

  @Override
  public void onRejected() {
    ClangUtils.traceClangd(LOG, getName() + " rejected");
  }

  protected void toNextRemoteState(@NotNull ClangRemoteWorkspace ws, @NotNull T params) {
    ws.modify(myUrl, wf -> toNextRemoteState(wf, params));
  }

  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull T params) {
    wf.put(RemoteWorkspaceFile.VERSION, myVersion);
    wf.put(RemoteWorkspaceFile.OP_CLASS, getClass());
  }
}
