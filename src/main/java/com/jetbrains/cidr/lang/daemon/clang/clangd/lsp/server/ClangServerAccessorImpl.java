/*
 * Starts, supervises and stops a clangd language server for one daemon context, and routes every
 * posted ClangInteraction through one worker thread, or inline under a fair lock when synchronous.
 * Each request becomes a ServerTask that looks for an active Session and, when there is none, may
 * start a fresh one. A start sends LSP initialize, checks the daemon version and replays the
 * remote workspace. That workspace covers opened or changed files, compilation commands, index,
 * graph, CDBs, module mapping and the paused flag. StateHolder moves the shared State by identity
 * compare-and-set between None, Initializing, Running and the terminal Stopped stage.
 * HealthMonitor counts traffic reported by the logger consumers and kills a server that looks
 * hung.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangMessagesFilter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionCapabilities;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionInitializeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerStartParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionInitializationOptions;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.IndexerWindowClientCapabilities;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.MessageIssueException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Recovery is lazy: a crash or shutdown only makes the current Session inactive, and the next
 * request that needs the server, or any request in a regular-indexer context, rebuilds it inside
 * ServerTask.recover.
 */
public final class ClangServerAccessorImpl implements ClangServerAccessor {

  /**
   * Upper bound that waitForServer allows for initialize to finish: 60,000 ms in unit tests,
   * 3,600,000 ms (one hour) otherwise.
   */
  private static final long CLANGD_STARTUP_TIMEOUT = ApplicationManager.getApplication().isUnitTestMode() ? 60_000L : 3_600_000L;

  private static final Logger LOG = Logger.getInstance(ClangServerAccessorImpl.class.getName());

  @NotNull private final ClangDaemonContext myContext;
  /**
   * When true, post runs each task on the calling thread instead of handing it to
   * myExecutorService.
   */
  private final boolean myRunSynchronously;
  /**
   * Fair lock, so synchronous callers on different threads run their tasks one at a time, roughly
   * in arrival order.
   */
  private final ReentrantLock myRunSynchronouslyLock = new ReentrantLock(true);
  @NotNull private final ClangRemoteWorkspace myRemoteWorkspace;
  /**
   * A single worker thread runs tasks in submission order, so a recovery and the requests queued
   * behind it never overlap. stop() shuts it down, and any later execute is rejected.
   */
  @NotNull private final ExecutorService myExecutorService;
  /**
   * Holds the current State. Every transition compares the expected instance by reference, so a
   * caller must pass back the exact object it read.
   */
  @NotNull private final StateHolder myStateHolder = new StateHolder();
  /**
   * Written by handleFatalError. While it is non-null, recover returns immediately, so no new
   * server is started for this accessor.
   */
  @Nullable private volatile ClangdFatalError myLastFatalError = null;

  public ClangServerAccessorImpl(@NotNull ClangDaemonContext context, boolean runSynchronously) {
    myContext = context;
    myRemoteWorkspace = context.getRemoteWorkspace();
    myRunSynchronously = runSynchronously;

    // The descriptor in the thread name tells the worker threads of several contexts apart.
    myExecutorService =
        ConcurrencyUtil.newSingleThreadExecutor("CLang Server Accessor [" + context.getDescriptor() + "]");
  }

  @Override
  public boolean isRunningSynchronously() {
    return myRunSynchronously;
  }

  @Override
  @Nullable
  public ClangdFatalError getFatalError() {
    return myLastFatalError;
  }

  @Override
  @NotNull
  public ClangStopData shutDown() {
    // A recovery is in progress. Swapping Initializing to None makes waitForServer in that
    // recovery see a foreign state and throw, and recover then stops its half-started session
    // itself, so there is nothing left to stop here.
    State whenPostedState = myStateHolder.get();
    if (whenPostedState.stage == State.Stage.Initializing) {
      if (myStateHolder.next(whenPostedState, new State(State.Stage.None, null)))
        return ClangStopData.EMPTY;
    }

    // realStopData is filled later on the worker thread. The returned object exposes its exit code
    // through thenCompose, and its kill runnable does nothing until the real stop data has
    // completed normally.
    CompletableFuture<ClangStopData> realStopData = new CompletableFuture<ClangStopData>();
    ClangStopData stopData = new ClangStopData(
        realStopData.thenCompose(sd -> sd.exitCode),
        () -> {
          ClangStopData sd = CidrConcurrentUtilsKt.getIfCompletedNormally(realStopData);
          if (sd != null) sd.killRunnable.run();
        });

    // Posted rather than run directly so the shutdown happens after tasks already queued. The
    // State is left unchanged, so once the connection is inactive a later request may recover a
    // new server.
    post(ClangInteraction.newInteraction("ShutDown")
             .action((server) -> {
               // The state is read again at execution time, because it can change between posting
               // and running.
               State whenExecutedState = myStateHolder.get();
               if (whenExecutedState.isStopped()) {
                 realStopData.complete(ClangStopData.EMPTY);
                 return;
               }

               // killServer is false: shutdown and exit are sent, but the process is not forcibly
               // stopped here.
               realStopData.complete(Session.stopSession(whenExecutedState.session, false));
             })
             .onSkipped(() -> {
               realStopData.complete(ClangStopData.EMPTY);
             })
             .onRejected(() -> {
               realStopData.complete(ClangStopData.EMPTY);
             })
             .create());

    return stopData;
  }

  @Override
  @NotNull
  public ClangStopData stop() {
    // Retries until the compare-and-set wins. No transition in this class starts from a Stopped
    // instance, so Stopped is final.
    State state;
    do {
      state = myStateHolder.get();
    } while (!myStateHolder.next(state, new State(State.Stage.Stopped, null)));

    Session session = state.session;
    // Tasks still queued keep running, but each one sees Stopped in getActiveSession and calls
    // onRejected. New posts return null before reaching the executor.
    myExecutorService.shutdown();
    if (session == null)
      return ClangStopData.EMPTY;

    // Waits at most 500 ms for a task already running to finish before its session is torn down.
    // An interrupt counts as not terminated.
    boolean terminated;
    try {
      terminated = myExecutorService.awaitTermination(500L, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ex) {
      terminated = false;
    }

    if (!terminated)
      LOG.warn("Failed to wait until all the tasks are terminated");

    return Session.stopSession(session, false);
  }

  @Override
  @Nullable
  public ServerCapabilities getCapabilities() {
    // During startup this blocks until initialize completes. stopSession completes the future with
    // null, which also releases waiters. A failed initialize surfaces as ExecutionException, and
    // the method returns null.
    Session session = myStateHolder.get().session;
    try {
      return (session != null) ? session.serverCapabilities.get() : null;
    }
    catch (InterruptedException | ExecutionException ex) {
      return null;
    }
  }

  @Override
  @Nullable
  public ServerConnection getServerConnection() {
    Session session = myStateHolder.get().session;

    return (session != null) ? session.connection : null;
  }

  @Override
  @Nullable
  public Endpoint getRemoteEndpoint() {
    Session session = myStateHolder.get().session;
    if (session != null) {
      ClangClientServerProvider.ClientServerEndpoints endpoints = session.endpoints;

      return endpoints.getServer().getRemoteEndpoint();
    }

    return null;
  }

  @Override
  @Nullable
  public CompletableFuture<Boolean> post(@NotNull final ClangInteraction request) {
    // A stopped accessor returns null without calling any of the request's callbacks.
    final State state = myStateHolder.get();
    if (state.isStopped()) {
      // Don't bother
      return null;
    }

    ServerTask task = new ServerTask(request);

    // Synchronous mode runs the task on the caller's thread. The returned future is the same one
    // the task completes.
    if (myRunSynchronously) {
      myRunSynchronouslyLock.lock();
      try {
        task.run();
        return task.getFuture();
      }
      finally {
        myRunSynchronouslyLock.unlock();
      }
    }
    else {
      try {
        myExecutorService.execute(task);
        return task.getFuture();
      }
      catch (RejectedExecutionException ex) {
        request.onRejected();
        return null;
      }
    }
  }

  /**
   * A closed-stream failure usually means the process died, so it is logged as a one-line crash
   * notice instead of a full stack trace.
   */
  private static void logServerException(@Nullable Throwable throwable) {
    if (throwable != null) {
      if (isCrashedServerException(throwable)) {
        LOG.warn("Looks like server has crashed: " + throwable.getMessage());
      }
      else {
        LOG.warn(throwable);
      }
    }
  }

  private static boolean isCrashedServerException(@NotNull Throwable thr) {
    return JsonRpcException.indicatesStreamClosed(thr);
  }

  /**
   * Snapshot of one remote-workspace file, taken before the workspace is cleared during recovery
   * and then used to replay that file to the new server.
   */
  private static final class FileRecoveryData {

    @NotNull public final String url;
    public final int version;
    public final boolean isOpened;
    @Nullable public final String fileContent;
    @Nullable public final ClionReparseTextDocumentParams cc;
    public final boolean wasSaved;

    private FileRecoveryData(
        @NotNull String url, int version, boolean isOpened,
        @Nullable String fileContent, @Nullable ClionReparseTextDocumentParams cc, boolean wasSaved) {
      this.url = url;
      this.version = version;
      this.isOpened = isOpened;
      this.fileContent = fileContent;
      this.cc = cc;
      this.wasSaved = wasSaved;
    }

    @Nullable
    static FileRecoveryData create(@NotNull String url, @NotNull ClangRemoteWorkspace ws) {
      // Runs the per-file overload inside the workspace's apply for this url and passes on its
      // result.
      return ws.apply(url, wf -> create(wf));
    }

    @Nullable
    static FileRecoveryData create(@NotNull RemoteWorkspaceFile wf) {
      // A negative version means the file never reached the server, so there is nothing to replay
      // and the snapshot is null.
      int version = wf.getOrDefault(RemoteWorkspaceFile.VERSION);
      if (version < 0)
        return null;

      boolean isOpened = wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED);
      String fileContent = wf.getOrDefault(RemoteWorkspaceFile.CONTENT);
      ClionReparseTextDocumentParams cc = wf.getReparseParams();
      boolean isSaved = wf.getOrDefault(RemoteWorkspaceFile.IS_SAVED);

      return new FileRecoveryData(wf.getUrl(), version, isOpened, fileContent, cc, isSaved);
    }
  }


  /**
   * Wraps one interaction. Its future completes with true only when the request was handed to a
   * live session's server, and with false when it was skipped, rejected or failed.
   */
  private final class ServerTask implements Runnable {
    @NotNull private final ClangInteraction myRequest;
    @NotNull private final CompletableFuture<Boolean> myFuture;

    private ServerTask(@NotNull ClangInteraction request) {
      myFuture = new CompletableFuture<>();
      myRequest = request;
    }

    @NotNull
    private CompletableFuture<Boolean> getFuture() {
      return myFuture;
    }

    @Override
    public void run() {
      // Outcomes in order: a stopped accessor calls onRejected; no usable session calls onSkipped
      // with the workspace; otherwise the request is sent. Any throwable is logged and calls
      // onRejected, and the finally block always completes the future.
      runCancellable(() -> {
        boolean wasSent = false;
        try {
          AtomicBoolean wasStopped = new AtomicBoolean();
          Session session = getActiveSession(wasStopped);
          if (wasStopped.get()) {
            myRequest.onRejected();
            assert session == null : "Why service was stopped, but there is a session?";

            ClangUtils.warnClangd(LOG, "Request '" + myRequest.getName() + "' was skipped because the server was stopped.");
            return;
          }

          if (session == null) {
            myRequest.onSkipped(myRemoteWorkspace);
            ClangUtils.warnClangd(
                LOG, "Request '" + myRequest.getName() +
                     "' was skipped because the server is down. Recovery for the request is " +
                     (myRequest.requiresRecover() ? "required." : "not required."));
            return;
          }

          runWithSession(session);
          wasSent = true;
        }
        catch (Throwable ex) {
          logServerException(ex);

          myRequest.onRejected();
        }
        finally {
          myFuture.complete(wasSent);
        }
      });
    }

    /**
     * The task runs under a dispose-aware progress indicator tied to the context. If that throws,
     * the request is rejected and the future completes with false; complete is a no-op when the
     * inner finally already completed it, so an earlier true is kept.
     */
    private void runCancellable(@NotNull Runnable task) {
      try {
        BackgroundTaskUtil.runUnderDisposeAwareIndicator(myContext, task);
      }
      catch (Throwable thr) {
        myRequest.onRejected();
        myFuture.complete(false);
      }
    }

    private void runWithSession(@NotNull Session session) {
      try {
        // Started and ended each increment the task id, so an odd id means a task is in flight.
        // The finally block keeps the count even when send throws.
        session.healthMonitor.serverTaskStarted();

        prepareForRequest(session);

        myRequest.send(session.endpoints.getServer(), myRemoteWorkspace);
      }
      finally {
        session.healthMonitor.serverTaskEnded();
      }
    }

    /**
     * AST reads need the file parsed on the server. If it is not parsed and its remote version is
     * 0, a reparse is replayed first with version 1, which also records IS_PARSED. Any other
     * version is left as is.
     */
    private void prepareForRequest(@NotNull Session session) {
      if (myRequest instanceof ClangASTReadRequest) {
        String url = ((ClangASTReadRequest)myRequest).getAstFileUrl();
        if (myRemoteWorkspace.isParsed(url))
          return;

        FileRecoveryData data = FileRecoveryData.create(url, myRemoteWorkspace);
        if (data == null)
          return;

        int version = myRemoteWorkspace.apply(url, wf -> wf.getOrDefault(RemoteWorkspaceFile.VERSION));
        if (version == 0) {
          Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();

          recoverReparse(session, data, version + 1, recovered);
          applyRecovered(data.url, recovered);
        }
      }
    }

    /**
     * wasStopped separates "stopped, reject" from "no session, skip", since both return null. A
     * new server is started only for requests that need recovery, or in a regular-indexer context.
     */
    @Nullable
    private Session getActiveSession(AtomicBoolean wasStopped) {
      State state = myStateHolder.get();
      wasStopped.set(false);

      if (state.isStopped()) {
        wasStopped.set(true);
        return null;
      }

      if (state.session != null && state.session.isActive())
        return state.session;

      return (myRequest.requiresRecover() || myContext.isRegularIndexer()) ? recover(state) : null;
    }

    /**
     * Returns null when another recovery holds Initializing, when a fatal error is recorded, or
     * when the state changed since oldState was read. Otherwise the steps run in order: kill the
     * old server, start a new one, wait for initialize, attach the monitor and the stop handler,
     * replay the workspace, and only then publish Running.
     */
    @Nullable
    private Session recover(@NotNull State oldState) {
      Session oldSession = oldState.session;
      assert oldSession == null || !oldSession.isActive();

      if (oldState.stage == State.Stage.Initializing)
        return null;
      if (myLastFatalError != null)
        return null;

      State initState = new State(State.Stage.Initializing, null);
      if (!myStateHolder.next(oldState, initState))
        return null;

      Session newSession = null;
      try {
        // killServer true forces the old process down before a second one is launched.
        Session.stopSession(oldSession, true);
        newSession = Session.startSession(myContext);
        if (newSession == null)
          return null;

        // Throws TimeoutException when initialize is too slow, FatalErrorException when initialize
        // fails, or IllegalStateException when the state left initState, for example after a
        // concurrent shutDown or stop.
        waitForServer(initState, newSession, CLANGD_STARTUP_TIMEOUT);
        assert newSession.isInitialized();

        startHealthMonitor(newSession);
        attachStopHandler(newSession);

        // The replay runs while the state is still Initializing. A shutDown or stop meanwhile
        // makes nextOrDie fail, and that call then stops the new session.
        update(newSession);

        if (!myStateHolder.nextOrDie(initState, new State(State.Stage.Running, newSession))) {
          ClangUtils.warnClangd(LOG, "Failed to swap sessions, most likely service was stopped earlier");
          return null;
        }

        reportServerRunning(newSession);

        return newSession;
      }
      catch (TimeoutException ex) {
        Session.stopSession(newSession, true);
        LOG.warn("Clangd server restarts too slow", ex);
        return null;
      }
      catch (Throwable thr) {
        Session.stopSession(newSession, true);

        // Fatal errors are recorded and shown to the user. Any other failure is only logged, and a
        // later request may retry.
        if (!handleFatalError(thr)) {
          LOG.warn("Failed to restart server", thr);
        }

        return null;
      }
      finally {
        // Restores None only if the state is still this exact initState. After a successful switch
        // to Running this compare-and-set fails and changes nothing.
        myStateHolder.next(initState, new State(State.Stage.None, null));
      }
    }

    /**
     * Returns true for any FatalErrorException, direct or as the cause. The error is stored, and
     * the user notified, only when its kind differs from the one already stored.
     */
    private boolean handleFatalError(@NotNull Throwable thr) {
      FatalErrorException ex = FatalErrorException.dynCast(thr);
      if (ex == null)
        return false;

      if (ex.getFatalError() != myLastFatalError) {
        myLastFatalError = ex.getFatalError();

        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          // The notification is deferred to the UI thread and dropped if the context has stopped
          // by then. It is skipped entirely in headless mode.
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!myContext.isStopped()) {
              Notifications.Bus.notify(new ClangDaemonNotification(ex.getMessage()), myContext.getProject());
            }
          });
        }

        LOG.warn("Failed to restart server", thr);
      }

      return true;
    }

    /**
     * Polls every 500 ms instead of blocking once, so that a state change or the overall timeout
     * is noticed. For example, with the one-hour limit it gives up after roughly 7,200 polls.
     */
    private void waitForServer(@NotNull State initState, @NotNull Session session, long timeoutMs)
        throws TimeoutException, FatalErrorException {
      assert initState.stage == State.Stage.Initializing;

      long start = System.currentTimeMillis();
      CompletableFuture<?> initFuture = CompletableFuture.allOf(session.serverCapabilities, session.serverInfo);
      while (!initFuture.isDone()) {
        try {
          initFuture.get(500L, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException | InterruptedException e) {
        }
        catch (Throwable thr) {
          // A version mismatch completes the initialize chain exceptionally, so get throws
          // ExecutionException with the FatalErrorException as its cause. dynCast finds that cause
          // and rethrows it unchanged; any other failure becomes FailedToInitialize.
          if (FatalErrorException.dynCast(thr) != null) throw FatalErrorException.dynCast(thr);
          throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Failed to initialize server: " + thr.getMessage());
        }

        // Reference comparison: any transition made elsewhere, even to another None or
        // Initializing instance, aborts the wait.
        if (myStateHolder.get() != initState) {
          throw new IllegalStateException("Probably the clangd server was stopped before it is initialized");
        }

        if (System.currentTimeMillis() - start > timeoutMs) {
          throw new TimeoutException("Waiting for clangd server to start up takes more than " + timeoutMs + "ms.");
        }
      }

      // Capabilities that completed normally with null, such as a null initialize result, still
      // count as a failed start. getNow uses fixed fallback text if earlyErrors is not complete
      // yet.
      if (!session.isInitialized()) {
        String errorsMsg = session.earlyErrors.getNow("capabilities are null");
        throw new FatalErrorException(
            ClangdFatalError.FailedToInitialize, "Failed to initialize server: " + errorsMsg);
      }

      ExtendedServerInfo info = CidrConcurrentUtilsKt.getIfCompletedNormally(session.serverInfo);
      if (info != null)
        LOG.info("started " + info);
    }

    private void startHealthMonitor(@NotNull Session session) {
      // The monitor runs only when the registry flag is on and the project carries no disable
      // marker.
      if (!Registry.is("clion.clang.clangd.healthmonitor"))
        return;
      if (myContext.getProject().getUserData(ClangDaemonContext.DISABLE_HEALTH_MONITOR) != null)
        return;

      session.healthMonitor.startMonitoring(() -> {
        @NonNls String message = "HealthMonitor: deadlock in clangd? Had to kill and restart the server.";

        // The native stack trace is taken before kill, because it needs the live process. The
        // error log then carries the trace of the apparent hang.
        String stacktrace = ClangLanguageServiceUtils.getNativeStacktrace(session.connection);
        message += "\nStacktrace:\n"+stacktrace;

        session.connection.kill();

        LOG.error(message);
      });
    }

    private void attachStopHandler(@NotNull Session session) {
      session.connection.getStopFuture().thenAccept(data -> {
        // A crash is a stop while the context is still running and stopSession never sent shutdown
        // and exit successfully. When the context itself is stopped, both flags are false and the
        // crash handler gets onServerStop.
        boolean isThisCrash = (!myContext.isStopped() && !session.isShutDown());
        boolean isThisShutDown = (!myContext.isStopped() && session.isShutDown());

        LOG.info("Received stop signal for " + myContext.getDescriptor() +
                 " (isThisCrash = " + isThisCrash + ", isThisShutDown = " + isThisShutDown + ")");

        // Cleanup runs on the stop future's thread in this order: release pending parses, notify
        // the crash handler, fail custom requests, stop the monitor, then clean preamble files.
        myContext.getLocalWorkspace().completePendingParses();

        ClangCrashHandler guard = myContext.getCrashHandler();
        if (isThisCrash) {
          guard.onServerFailure();
        }
        else {
          guard.onServerStop();
        }

        myContext.getCustomRequests().completeAllRequestsOnCrash();

        session.healthMonitor.stopMonitoring();

        myContext.getTelemetry().getPreambleTelemetry().cleanupPreambleFilesAsync();

        if (!myContext.isStopped()) {
          // Listener events are sent later through the IDE facade and only while publishing is
          // allowed. A plain stop with a stopped context publishes nothing.
          myContext.getIdeFacade().sendMessageLater(() -> {
            if (myContext.canPublishMessage()) {
              LOG.info("Informing listeners about the stop signal (isThisCrash = " + isThisCrash +
                       ", isThisShutDown = " + isThisShutDown + ")");

              if (isThisCrash) {
                myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerFailure();
              }
              else if (isThisShutDown) {
                myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerShutDown();
              }
            }
          });
        }
      });
    }

    private void reportServerRunning(@NotNull Session session) {
      // Like the stop events, onServerRunning is delivered asynchronously and only if the context
      // can publish.
      myContext.getIdeFacade().sendMessageLater(() -> {
        if (myContext.canPublishMessage()) {
          myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerRunning();
        }
      });
    }

    /**
     * Rebuilds the server-side state after a restart. Per-file snapshots are taken and the
     * workspace is cleared inside one modify call, then the files are replayed and their keys
     * written back. The workspace-level values are captured up front, before clear() runs.
     */
    private void update(@NotNull Session newSession) {
      List<String> remoteUrls = myRemoteWorkspace.getRegisteredUrls();
      List<FileRecoveryData> toProcess = new ArrayList<>(remoteUrls.size());

      String indexUri = myRemoteWorkspace.getLoadedIndexParams();
      String graphUri = myRemoteWorkspace.getLoadedGraphUri();
      Iterable<ClionSetCDBParams> cdbs = myRemoteWorkspace.getCDBs();
      CLionModuleMappingParams cpp20ModuleMapping = myRemoteWorkspace.getCpp20ModuleMapping();
      boolean isPaused = myRemoteWorkspace.isPaused();

      myRemoteWorkspace.modify(remoteUrls, mapOfFiles -> {
        for (RemoteWorkspaceFile wf : mapOfFiles.values()) {
          FileRecoveryData recoveryData = FileRecoveryData.create(wf);
          if (recoveryData != null)
            toProcess.add(recoveryData);
          else
            ClangUtils.traceClangd(LOG, "File " + wf.getUrl() + " will not be recovered because it has no remote version.");
        }

        myRemoteWorkspace.clear();
      });

      // List.sort is stable, so closed files come first and opened files last, each group keeping
      // its order. For example, [open A, closed B, open C] becomes [B, A, C].
      toProcess.sort(Comparator.comparingInt((recoveryData) -> recoveryData.isOpened ? 1 : 0));

      for (FileRecoveryData data : toProcess) {
        Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();

        // Opened files are reopened with their content, and closed but unsaved files get their
        // content as a change. Saved closed files send nothing and only keep their compilation
        // command. Every replayed file restarts at version 0.
        if (data.isOpened) {
          recoverOpen(newSession, data, 0, recovered);
        }
        else if (!data.wasSaved) {
          recoverChange(newSession, data, 0, recovered);
        }

        // The stored reparse params are written back even when no reparse is sent, so the
        // workspace still has the command for this file.
        recoverCompilationCommand(data, recovered);

        applyRecovered(data.url, recovered);
      }

      if (indexUri != null) {
        recoverIndex(newSession, indexUri);
      }

      if (graphUri != null) {
        recoverGraph(newSession, graphUri);
      }

      recoverCDB(newSession, cdbs);
      if (cpp20ModuleMapping != null) {
        recoverCpp20ModuleMapping(newSession, cpp20ModuleMapping);
      }

      // The paused flag is replayed only to indexer contexts.
      if (myContext.isAnyIndexer()) {
        recoverIsPaused(newSession, isPaused);
      }
    }

    private void applyRecovered(@NotNull String url, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      // An empty map, for example a saved closed file without reparse params, leaves the cleared
      // workspace entry untouched.
      if (!recovered.isEmpty()) {
        myRemoteWorkspace.modify(url, wf -> {
          for (Map.Entry<WorkspaceFile.Key<?>, Object> recoveredEntry : recovered.entrySet()) {
            wf.put(recoveredEntry.getKey(), recoveredEntry.getValue());
          }
        });
      }
    }

    private void recoverOpen(@NotNull Session session, @NotNull FileRecoveryData data,
                             int customVersion, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable";
      assert data.fileContent != null : "No content in opened file?";

      // The workspace keys are written only if the open was actually sent. A failed send leaves
      // the file unregistered after the clear.
      ClangOpenNotification.OpenData openRequestData =
          ClangOpenNotification.doPrepare(myContext, data.url, customVersion, data.fileContent, data.wasSaved);
      if (ClangOpenNotification.doSend(session.endpoints.getServer(), openRequestData)) {
        recovered.put(RemoteWorkspaceFile.IS_OPENED, true);
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangOpenNotification.class);
        recovered.put(RemoteWorkspaceFile.CONTENT, data.fileContent);
        recovered.put(RemoteWorkspaceFile.IS_SAVED, data.wasSaved);
      }
    }

    private void recoverReparse(@NotNull Session session, @NotNull FileRecoveryData data,
                                int customVersion, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0;

      // Without stored params, or when the guard disallows this url, nothing is sent and nothing
      // is recorded.
      if (data.cc == null)
        return;
      if (!ClangRequestsHelper.isAllowedByGuard(myContext, data.url)) {
        return;
      }

      ClionWantDiagnostics wantDiagnostics = ClionWantDiagnostics.fromValue(data.cc.getWantDiagnostics());
      assert wantDiagnostics != null;
      // Copies every stored field except the document version, which is replaced with
      // customVersion so the new server sees a fresh sequence.
      ClionReparseTextDocumentParams newCC = new ClionReparseTextDocumentParams(
          new VersionedTextDocumentIdentifier(data.cc.getTextDocument().getUri(), customVersion),
          data.cc.getCompilationCommand(),
          data.cc.getClangTidyOptions(),
          data.cc.getUnusedIncludesInspectionMode(),
          data.cc.getClazyOptions(),
          wantDiagnostics,
          data.cc.getDFAOptions(),
          data.cc.getPreambleVersion()
      );

      ClangReparseNotification.ReparseData reparseData = new ClangReparseNotification.ReparseData(myContext, data.url, newCC);
      if (ClangReparseNotification.doSend(session.endpoints.getServer(), reparseData)) {
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangReparseNotification.class);
        recovered.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, newCC);
        recovered.put(RemoteWorkspaceFile.IS_PARSED, true);
      }
    }

    private void recoverChange(@NotNull Session session, @NotNull FileRecoveryData data,
                               int customVersion, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable!";
      assert data.fileContent != null;

      // The uri is converted from the workspace url, and the version is the replay version, not
      // the one from before the restart.
      VersionedTextDocumentIdentifier versionedDocId = new VersionedTextDocumentIdentifier();
      versionedDocId.setUri(myContext.getUrlConverter().toUriFromUrl(data.url));
      versionedDocId.setVersion(customVersion);

      // A change event with text and no range replaces the whole document in LSP, so the full
      // stored content is resent.
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(data.fileContent);

      boolean success = ClangChangeNotification.doSend(
          session.endpoints.getServer(),
          new ClionDidChangeTextDocumentParams(versionedDocId, Collections.singletonList(changeEvent), false, customVersion));
      if (success) {
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangChangeNotification.class);
        recovered.put(RemoteWorkspaceFile.CONTENT, data.fileContent);
        recovered.put(RemoteWorkspaceFile.IS_SAVED, false);
      }
    }

    /**
     * Records the command locally only; it sends nothing to the server.
     */
    private static void recoverCompilationCommand(@NotNull FileRecoveryData data, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      if (data.cc != null) {
        recovered.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, data.cc);
      }
    }

    private void recoverIndex(@NotNull Session session, @NotNull String indexUri) {
      TextDocumentIdentifier id = new TextDocumentIdentifier(indexUri);
      ClionReloadIndexParams params = new ClionReloadIndexParams(Collections.emptyList(), id);
      // Reloads the index the old server had loaded, with an empty first list argument.
      new ClangReloadIndexNotification(params).send(session.endpoints.getServer(), myRemoteWorkspace);
    }

    private void recoverGraph(@NotNull Session session, @NotNull String graphUri) {
      new ClangReloadGraphNotification(new TextDocumentIdentifier(graphUri)).send(session.endpoints.getServer(), myRemoteWorkspace);
    }

    /**
     * Every stored CDB is sent again, in the workspace's iteration order.
     */
    private void recoverCDB(@NotNull Session session, @NotNull Iterable<ClionSetCDBParams> cdbs) {
      for (ClionSetCDBParams params : cdbs) {
        new ClangSetCDBNotification(params).sendNotification(session.endpoints.getServer(), myRemoteWorkspace);
      }
    }

    private void recoverCpp20ModuleMapping(@NotNull Session session, @NotNull CLionModuleMappingParams params) {
      // The server is notified first, then the mapping is stored again in the cleared workspace.
      session.endpoints.getServer().clionModuleMappingsChanged(params);
      myRemoteWorkspace.setCpp20ModuleMapping(params);
    }

    private void recoverIsPaused(@NotNull Session session, boolean isPaused) {
      // Only the paused case sends a command. An unpaused state sends nothing.
      if (isPaused) {
        session.endpoints.getServer().clionIndexerCommand(new ClionIndexerCommandParams("pause", ""));
        myRemoteWorkspace.setPaused(true);
      }
    }
  }

  /**
   * Immutable pair of stage and session. Transitions create new instances, and identity, not
   * equality, decides whether a compare-and-set succeeds.
   */
  private static final class State {
    public final Stage stage;
    @Nullable public final Session session;

    enum Stage {
      None,
      Initializing,
      Running,
      Stopped
    }

    private State(Stage stage, @Nullable Session session) {
      this.stage = stage;
      this.session = session;
    }

    private boolean isStopped() {
      return stage == Stage.Stopped;
    }
  }

  /**
   * All access is synchronized on the holder, which makes next an atomic compare-and-set on the
   * State reference.
   */
  private static class StateHolder {
    @NotNull private State myState = new State(State.Stage.None, null);

    @NotNull
    private synchronized State get() {
      return myState;
    }

    private synchronized boolean next(@NotNull State expected, @NotNull State next) {
      if (expected == myState) {
        myState = next;
        return true;
      }

      return false;
    }

    /**
     * When the swap loses, the session inside next is stopped and killed so that a server nobody
     * can reach is not left running.
     */
    private synchronized boolean nextOrDie(@NotNull State expected, @NotNull State next) {
      if (!next(expected, next)) {
        Session.stopSession(next.session, true);
        return false;
      }

      return true;
    }
  }

  /**
   * One server process: its connection, the bound LSP endpoints, the results of initialize and the
   * health monitor. The three futures are completed with null by stopSession, which releases
   * anyone waiting on them.
   */
  private static final class Session {
    @NotNull final ServerConnection connection;
    @NotNull final ClangClientServerProvider.ClientServerEndpoints endpoints;

    @NotNull final CompletableFuture<ExtendedServerInfo> serverInfo = new CompletableFuture<>();
    @NotNull final CompletableFuture<ServerCapabilities> serverCapabilities = new CompletableFuture<>();
    @NotNull final HealthMonitor healthMonitor;
    @NotNull final CompletableFuture<String> earlyErrors = new CompletableFuture<>();

    /**
     * Makes stopSession run its teardown at most once per session.
     */
    @NotNull private final AtomicBoolean myIsStopped = new AtomicBoolean(false);

    /**
     * Written by stopSession and read in the stop-future callback, which runs on a different
     * thread.
     */
    private volatile boolean myIsShutDown;

    private Session(@NotNull ServerConnection connection,
                    @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints,
                    @NotNull HealthMonitor healthMonitor) {
      this.connection = connection;
      this.endpoints = endpoints;
      this.healthMonitor = healthMonitor;
    }

    /**
     * True only when capabilities completed normally with a non-null value. A session stopped
     * before initialize reports false, because stopSession completes the future with null.
     */
    boolean isInitialized() {
      try {
        return (serverCapabilities.isDone() &&
                !serverCapabilities.isCompletedExceptionally() &&
                serverCapabilities.get() != null);
      }
      catch (InterruptedException | ExecutionException ex) {
        return false;
      }
    }

    boolean isActive() {
      return connection.isActive();
    }

    boolean isShutDown() {
      return myIsShutDown;
    }

    @Nullable
    static Session startSession(@NotNull ClangDaemonContext context) throws FatalErrorException {
      // Connection creation failures arrive as the right side of the Either and become fatal, so
      // recover records them and stops retrying.
      Either<ServerConnection, ClangdFatalError> connOrError = context.getConnectionProvider().create(context);
      if (connOrError.isRight()) {
        throw new FatalErrorException(connOrError.getRight(), "Failed to create connection: " + connOrError.getRight().name());
      }

      ServerConnection connection = connOrError.getLeft();
      HealthMonitor healthMonitor = new HealthMonitor(context.getCrashHandler());

      // Collects the server's stderr from process start until takeErrors, so failure messages can
      // include what the server printed.
      final EarlyErrorsListener earlyErrorsListener = new EarlyErrorsListener();
      ClangClientServerProvider.ClientServerEndpoints endpoints =
          context.getClientServerProvider().bind(context, connection,
                                                 new ConnectionErrorsLogger(
                                                     context.getDescriptor(),
                                                     connection,
                                                     healthMonitor,
                                                     context.getMessagesFilter(),
                                                     earlyErrorsListener),
                                                 new ConnectionOutgoingLogger(context, healthMonitor),
                                                 new ConnectionIncomingLogger(context, healthMonitor));
      // Binding failed: the process is stopped and the buffered stderr goes into the fatal
      // message.
      if (endpoints == null) {
        connection.stop();
        String errors = earlyErrorsListener.takeErrors();
        throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Failed to bind client and server to a process: " + errors);
      }

      Session session = new Session(connection, endpoints, healthMonitor);

      InitializeParams initParams = createInitParams(context);
      // A missing base directory is not fatal: the session is stopped and null is returned, so a
      // later request may try again.
      if (initParams == null) {
        ClangUtils.warnClangd(LOG, "Project is already disposed or doesn't have base directory.");
        earlyErrorsListener.takeErrors();
        stopSession(session, true);
        return null;
      }

      try {
        // initialize is asynchronous. When the whole chain finishes, earlyErrors is filled first,
        // then info and capabilities, so waitForServer can read the errors once the other two are
        // done.
        endpoints.getServer().initialize(initParams)
            .thenCompose(res -> onInitializeResult(context, endpoints, res))
            .whenComplete((res, ex) -> {
              session.earlyErrors.complete(earlyErrorsListener.takeErrors());

              if (ex != null) {
                session.serverInfo.completeExceptionally(ex);
                session.serverCapabilities.completeExceptionally(ex);
              }
              else {
                try {
                  session.serverInfo.complete(res != null ? ExtendedServerInfo.create(res.getServerInfo()) : null);
                  session.serverCapabilities.complete(res != null ? res.getCapabilities() : null);
                }
                catch (IllegalArgumentException iae) {
                  // If the server info cannot be parsed, fallback info is used and start-up
                  // continues. The problem is logged only once.
                  session.serverInfo.complete(res != null ? ExtendedServerInfo.createFallback() : null);
                  session.serverCapabilities.complete(res != null ? res.getCapabilities() : null);

                  CidrLogService.logOnce(Level.SEVERE, iae.getMessage(), iae);
                }
              }
            });
      }
      catch (Throwable throwable) {
        // A synchronous failure while sending initialize stops the session and reports as
        // FailedToInitialize, with the captured stderr in the message.
        String errors = earlyErrorsListener.takeErrors();

        session.earlyErrors.complete(errors);
        stopSession(session, true);

        throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Exception during startup: " + errors, throwable);
      }

      return session;
    }

    @NotNull
    static ClangStopData stopSession(@Nullable Session session, boolean killServer) {
      if (session == null) {
        return ClangStopData.EMPTY;
      }

      // Repeated calls skip the teardown but still return the connection's stop future and kill
      // action.
      if (!session.myIsStopped.compareAndSet(false, true)) {
        return new ClangStopData(session.connection.getStopFuture(), () -> session.connection.kill());
      }

      // complete is a no-op on futures already done. Otherwise it releases getCapabilities and
      // waitForServer callers with null.
      session.serverInfo.complete(null);
      session.serverCapabilities.complete(null);
      session.earlyErrors.complete(null);

      if (session.connection.isActive()) {
        try {
          // shutdown is followed by exit, and only when both succeed is the session marked shut
          // down. The stop handler then treats the exit as a shutdown rather than a crash.
          session.endpoints.getServer().shutdown();
          session.endpoints.getServer().exit();

          session.myIsShutDown = true;
        }
        catch (Throwable thr) {
          // If the polite shutdown fails, the process is stopped directly.
          session.connection.stop();
          LOG.warn(thr);
        }
      }

      session.healthMonitor.stopMonitoring();

      Disposer.dispose(session.endpoints);

      // Callers pass true when they do not want to rely on the server exiting by itself after
      // exit.
      if (killServer)
        session.connection.stop();

      return new ClangStopData(session.connection.getStopFuture(), () -> session.connection.kill());
    }

    /**
     * Runs between initialize and the end of start-up. A null result passes through; a version
     * mismatch fails the chain with a FatalErrorException. Indexer contexts then set indexer
     * options and start the indexer, in that order; other contexts send the mode-on request
     * instead. The original result is returned in every case.
     */
    @NotNull
    private static CompletableFuture<InitializeResult> onInitializeResult(
        @NotNull ClangDaemonContext context, @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints,
        @Nullable InitializeResult res) {
      if (res == null)
        return CompletableFuture.completedFuture(null);

      Object experimental = res.getCapabilities().getExperimental();

      FatalErrorException error = checkDaemonVersion(context, experimental);
      if (error != null) {
        CompletableFuture<InitializeResult> errorFuture = new CompletableFuture<>();
        errorFuture.completeExceptionally(error);
        return errorFuture;
      }

      String modulesPath = context.getUrlConverter().path2ClangdPath(new File(context.getClangdModulesPath()), false);
      if (context.isAnyIndexer()) {
        ClangdSettings settings = ClangdSettings.getInstance(context.getProject());

        boolean skipBodies = settings.getIndexerSkipBodies();
        boolean skipImplicitInstantiations = settings.getIndexerSkipImplicitInstantiations();
        int modulesCacheMb = settings.getIndexerModulesCacheMb();
        int indexingThreadsNum = settings.getIndexingThreadsNum();
        boolean restrictUpdatingThreads = settings.getIndexerRestrictUpdatingThreads();
        boolean showDebugMessages = settings.getIndexerShowDebugMessages();
        boolean useModules = settings.getIndexerUseModules();

        ClionIndexerParams clionIndexerParams = new ClionIndexerParams(
            modulesPath, skipBodies, skipImplicitInstantiations, modulesCacheMb, indexingThreadsNum,
            restrictUpdatingThreads,
            showDebugMessages,
            useModules);

        ClionIndexerStartParams clionIndexerStartParams = new ClionIndexerStartParams(!context.isStatelessIndexer());

        ClangServer server = endpoints.getServer();
        return server.clionSetIndexerOpts(clionIndexerParams)
            .thenCompose(any -> server.clionIndexerStart(clionIndexerStartParams))
            .thenApply(any -> res);
      }
      else {
        ClionModeParams clionModeParams = new ClionModeParams(modulesPath, true);

        return endpoints.getServer().clionModeOn(clionModeParams).thenApply(any -> res);
      }
    }

    @Nullable
    private static FatalErrorException checkDaemonVersion(@NotNull ClangDaemonContext context, @Nullable Object experimental) {
      ClangdFatalError error = null;
      String errorMessage = null;

      // A missing version yields one fatal kind and a different number yields MismatchedVersion.
      // Both stop retries because recover checks the stored fatal error.
      Integer daemonVersion = getDaemonVersion(experimental);
      if (daemonVersion == null) {
        errorMessage = "Cannot get clion-clangd version. Is this a clion-clangd?";
        error = ClangdFatalError.NotACLionClangd;
      }
      else if (daemonVersion != context.getCLionDaemonVersion()) {
        errorMessage = "Version of clion-clangd is " + daemonVersion + ", but expected version is " + context.getCLionDaemonVersion();
        error = ClangdFatalError.MismatchedVersion;
      }

      if (error != null) {
        assert errorMessage != null;

        // The message is HTML for the notification. A hint about the custom path setting, or a
        // developer hint when running from sources, is appended after a break.
        if (context.isCustomClangdUsed()) {
          String customClangdMessage = "You are using custom clangd, check option \"CLANGD_PATH\". Did you forget to update it?";
          if (PluginManagerCore.isRunningFromSources()) {
            errorMessage += "<br><br>DEVELOPER NOTICE:<br>" + customClangdMessage;
          }
          else {
            errorMessage += "<br>" + customClangdMessage;
          }
        }
        else if (PluginManagerCore.isRunningFromSources()) {
          errorMessage += "<br><br>DEVELOPER NOTICE:<br>Probably you need to execute `DownloadCLionDependencies` run configuration.";
        }
      }

      return (error != null) ? new FatalErrorException(error, errorMessage) : null;
    }

    @Nullable
    private static Integer getDaemonVersion(@Nullable Object experimental) {
      // experimental can be a Gson JsonObject or a plain Map, depending on how the response was
      // deserialized. A Map value of 42.0 becomes 42 through intValue; a non-numeric value gives
      // null.
      if (experimental instanceof JsonObject) {
        JsonObject asJson = (JsonObject)experimental;
        Object daemonVersion = asJson.get("clionDaemon");
        if (daemonVersion instanceof JsonPrimitive) {
          JsonPrimitive asPrimitive = (JsonPrimitive)daemonVersion;
          return asPrimitive.getAsInt();
        }
      }
      else if (experimental instanceof Map) {
        Object daemonVersion = ((Map)experimental).get("clionDaemon");
        if (daemonVersion instanceof Number) {
          return ((Number)daemonVersion).intValue();
        }
      }

      return null;
    }

    @Nullable
    private static InitializeParams createInitParams(@NotNull ClangDaemonContext context) {
      // Without a project base path there is no workspace folder to announce, so start-up is
      // abandoned.
      String baseDirPath = context.getProject().getBasePath();
      if (baseDirPath == null)
        return null;

      CLionInitializeParams initParams = new CLionInitializeParams(Registry.is("clion.clang.clangd.disable.mangler"));
      // The IDE's own process id goes into the LSP processId field.
      initParams.setProcessId(Integer.parseInt(OSProcessUtil.getApplicationPid()));

      File baseDir = new File(baseDirPath);
      List<WorkspaceFolder> workspaceFolders = new ArrayList<>();
      workspaceFolders.add(new WorkspaceFolder(context.getUrlConverter().toUri(baseDir, false), baseDir.getName()));
      initParams.setWorkspaceFolders(workspaceFolders);

      WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
      workspaceClientCapabilities.setApplyEdit(true);
      workspaceClientCapabilities.setExecuteCommand(new ExecuteCommandCapabilities(true));

      // Every SymbolKind and CompletionItemKind that the library defines is advertised, so the
      // server may use any of them.
      List<SymbolKind> symbolKinds = new ArrayList<>();
      Collections.addAll(symbolKinds, SymbolKind.values());
      SymbolKindCapabilities symbolKindCapabilities = new SymbolKindCapabilities(symbolKinds);
      workspaceClientCapabilities.setSymbol(new SymbolCapabilities(symbolKindCapabilities));

      workspaceClientCapabilities.setWorkspaceFolders(true);

      TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();
      textDocumentClientCapabilities.setCodeAction(new CodeActionCapabilities());
      textDocumentClientCapabilities.setCodeLens(new CodeLensCapabilities());

      List<CompletionItemKind> allKinds = new ArrayList<>();
      Collections.addAll(allKinds, CompletionItemKind.values());
      CLionCompletionCapabilities completion = new CLionCompletionCapabilities(new CompletionItemKindCapabilities(allKinds));
      completion.setCompletionItem(new CompletionItemCapabilities(true));
      completion.setEditsNearCursor(true);
      textDocumentClientCapabilities.setCompletion(completion);

      textDocumentClientCapabilities.setDefinition(new DefinitionCapabilities());
      textDocumentClientCapabilities.setDocumentHighlight(new DocumentHighlightCapabilities());
      textDocumentClientCapabilities.setDocumentLink(new DocumentLinkCapabilities());
      textDocumentClientCapabilities.setDocumentSymbol(new DocumentSymbolCapabilities());
      textDocumentClientCapabilities.setFormatting(new FormattingCapabilities());
      // Markdown is listed before plaintext as the preferred hover format.
      textDocumentClientCapabilities.setHover(new HoverCapabilities(Arrays.asList("markdown", "plaintext"), false));
      textDocumentClientCapabilities.setOnTypeFormatting(null);
      textDocumentClientCapabilities.setRangeFormatting(new RangeFormattingCapabilities());
      textDocumentClientCapabilities.setReferences(new ReferencesCapabilities());
      textDocumentClientCapabilities.setRename(new RenameCapabilities());
      textDocumentClientCapabilities.setSignatureHelp(new SignatureHelpCapabilities());
      // The lsp4j arguments are willSave, willSaveWaitUntil and didSave, so only save
      // notifications are advertised.
      textDocumentClientCapabilities.setSynchronization(new SynchronizationCapabilities(false, false, true));

      ClientCapabilities clientCapabilities = new ClientCapabilities(workspaceClientCapabilities, textDocumentClientCapabilities, null);
      // Window progress capabilities are added only for indexer contexts. Inside this branch,
      // setWorkDoneProgress always receives true.
      if (context.isAnyIndexer()) {
        IndexerWindowClientCapabilities windowClientCapabilities = new IndexerWindowClientCapabilities();
        windowClientCapabilities.setWorkDoneProgress(context.isAnyIndexer());
        windowClientCapabilities.setImplicitWorkDoneProgressCreate(true);
        clientCapabilities.setWindow(windowClientCapabilities);
      }
      initParams.setCapabilities(clientCapabilities);

      String modulesPath = context.getUrlConverter().path2ClangdPath(new File(context.getClangdModulesPath()), false);
      initParams.setInitializationOptions(new ClionInitializationOptions(modulesPath));

      return initParams;
    }

    /**
     * Buffers stderr lines until takeErrors turns it off. After the 1,025th line it turns itself
     * off and logs an error, because normally someone takes the errors before that.
     */
    private static class EarlyErrorsListener implements Consumer<String> {

      private volatile boolean myIsActive = true;
      @NotNull private final StringBuffer myErrors = new StringBuffer();
      private int myCounter = 0;

      @Override
      public void accept(String line) {
        if (myIsActive) {
          myErrors.append(line).append('\n');
          if (++myCounter > 1024) {
            myIsActive = false;
            LOG.error("Failed to cancel EarlyErrorsListener?");
          }
        }
      }

      String takeErrors() {
        myIsActive = false;
        return myErrors.toString();
      }
    }
  }

  /**
   * Every 45 seconds it compares two consecutive checks. It kills the server when both checks saw
   * pending interactions, no message or stderr line arrived in between, and the same odd task id
   * was in flight at both.
   */
  private static class HealthMonitor {
    private static final long CHECK_INTERVAL_MS = 45_000L;

    @NotNull private final ClangCrashHandler myGuard;
    @NotNull private final AtomicInteger myInteractionsCounter = new AtomicInteger(0);
    @NotNull private final AtomicInteger myServerTaskId = new AtomicInteger(0);

    private volatile boolean myWerePendingInteractions;
    private volatile int myLastServerTaskId;
    @Nullable private volatile Runnable myKillCallback;
    @Nullable private volatile ScheduledFuture<?> myCancelFuture;

    HealthMonitor(@NotNull ClangCrashHandler guard) {
      myGuard = guard;
    }

    void serverTaskStarted() {
      myServerTaskId.incrementAndGet();
    }

    void serverTaskEnded() {
      myServerTaskId.incrementAndGet();
    }

    void notifyOutgoing() {
      myInteractionsCounter.incrementAndGet();
    }

    void notifyIncoming() {
      myInteractionsCounter.incrementAndGet();
    }

    /**
     * Example: a task starts at id 5 and the server goes silent. One check records pending, id 5
     * and a zero counter; the next check 45 s later finds the same values and kills. A hang is
     * therefore acted on after 45 to 90 seconds.
     */
    void checkHealth() {
      int serverTaskId = myServerTaskId.get();
      boolean isServerTaskInFlight = (serverTaskId % 2 != 0);

      boolean hasPendingInteractions = myGuard.hasPendingInteractions();
      if (myWerePendingInteractions && hasPendingInteractions &&
          myInteractionsCounter.get() == 0 &&
          isServerTaskInFlight && serverTaskId == myLastServerTaskId) {
        Runnable killCallback = myKillCallback;
        assert killCallback != null : "Callback must not be null at this moment!";

        killCallback.run();
      }
      else {
        // Any activity resets the baseline: the state is remembered and the counter cleared, so
        // the next check needs a full quiet interval again.
        myWerePendingInteractions = hasPendingInteractions;
        myLastServerTaskId = serverTaskId;
        myInteractionsCounter.set(0);
      }
    }

    /**
     * Meant to be called once per monitor, and every Session creates its own monitor.
     */
    void startMonitoring(@NotNull Runnable killCallback) {
      assert myKillCallback == null : "Why there is already a callback?";
      assert myCancelFuture == null : "Why there is already a monitor future?";

      myKillCallback = killCallback;
      myCancelFuture = AppExecutorUtil.getAppScheduledExecutorService().
          scheduleWithFixedDelay(this::checkHealth, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    void stopMonitoring() {
      ScheduledFuture<?> cancelFuture = myCancelFuture;
      // Only the schedule is cancelled. The kill callback stays set, but nothing calls it
      // afterwards.
      if (cancelFuture != null) {
        cancelFuture.cancel(true);
      }
    }
  }

  /**
   * Reads server stderr one line at a time. Every line, even an empty one, counts as activity for
   * the health monitor. Non-empty lines also feed the early-errors buffer before being classified.
   */
  private static final class ConnectionErrorsLogger implements Consumer<String> {
    @NotNull private final String myDescriptor;
    @NotNull private final ServerConnection myConnection;
    @NotNull private final HealthMonitor myHealthMonitor;
    @NotNull private final ClangMessagesFilter myMessagesFilter;
    @NotNull private final Consumer<String> myListener;

    private StringBuilder myStackDumpBuilder = new StringBuilder();
    private boolean myInsideStackDump = false;

    private ConnectionErrorsLogger(
        @NotNull String descriptor,
        @NotNull ServerConnection connection,
        @NotNull HealthMonitor healthMonitor,
        @NotNull ClangMessagesFilter messagesFilter,
        @NotNull Consumer<String> listener) {
      myDescriptor = descriptor;
      myConnection = connection;
      myHealthMonitor = healthMonitor;
      myMessagesFilter = messagesFilter;
      myListener = listener;
    }

    @Override
    public void accept(String line) {
      myHealthMonitor.notifyIncoming();

      if (StringUtil.isEmpty(line))
        return;

      myListener.accept(line);

      // The checks are ordered, so decode-failure and marker lines are never added to the dump
      // text. Lines between the begin and end markers are buffered and logged as a single warning.
      if (line.contains("Failed to decode")) {
        ClangServerAccessorImpl.LOG.warn("Failure decoding request parameters: " + line);
      }
      else if (line.contains("---Stack Dump Begin---")) {
        myInsideStackDump = true;
      }
      else if (line.contains("---Stack Dump End---")) {
        ClangServerAccessorImpl.LOG.warn("clangd crash dump:\n" + myStackDumpBuilder);

        myInsideStackDump = false;
        myStackDumpBuilder = new StringBuilder();

        // The server printed a crash dump but is still running. It is killed after 2 seconds
        // unless it exits first, in which case the stop future cancels the scheduled kill.
        if (myConnection.isActive()) {
          LOG.warn("clangd has crashed but is active for now, scheduling destroy.");

          ScheduledFuture<?> scheduledShutdown =
              AppExecutorUtil.getAppScheduledExecutorService().schedule(
                  () -> {
                    if (myConnection.isActive()) {
                      LOG.warn("Destroying clangd.");
                      myConnection.kill();
                    }
                  },
                  2_000L, TimeUnit.MILLISECONDS);

          myConnection.getStopFuture().thenAccept(exitCode -> scheduledShutdown.cancel(true));
        }
      }
      else if (myInsideStackDump) {
        myStackDumpBuilder.append(line).append('\n');
      }
      else if (ClangDebugLevel.isWarnOrMore()) {
        if (!myMessagesFilter.matchesBlockedError(line)) {
          // The main context is logged without a tag, and any other context as clangd[descriptor].
          String descriptor = "main".contentEquals(myDescriptor) ? "" : "[" + myDescriptor + "]";

          LOG.warn("clangd" + descriptor + ": " + line);
        }
      }
    }
  }

  private abstract static class AbstractConnectionLogger implements MessageConsumer {
    @NotNull protected final ClangDaemonContext myContext;
    @NotNull protected final HealthMonitor myHealthMonitor;

    AbstractConnectionLogger(@NotNull ClangDaemonContext context, @NotNull HealthMonitor healthMonitor) {
      myContext = context;
      myHealthMonitor = healthMonitor;
    }

    /**
     * Messages are forwarded later through the IDE facade and dropped when publishing is not
     * allowed at that moment.
     */
    protected final void notifyListeners(@NotNull Message message, boolean isIncoming) {
      myContext.getIdeFacade().sendMessageLater(() -> {
        if (myContext.canPublishMessage()) {
          myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMessage(message, isIncoming);
        }
      });
    }
  }

  private static final class ConnectionIncomingLogger extends AbstractConnectionLogger {
    private ConnectionIncomingLogger(@NotNull ClangDaemonContext context, @NotNull HealthMonitor healthMonitor) {
      super(context, healthMonitor);
    }

    @Override
    public void consume(Message message) throws MessageIssueException, JsonRpcException {
      // Each incoming message counts as activity. The message text is built only at trace level,
      // and filtered messages are logged as blocked without their content.
      myHealthMonitor.notifyIncoming();

      if (ClangDebugLevel.isTraceOrMore()) {
        String messageContent = message.toString();

        if (!myContext.getMessagesFilter().matchesBlockedCommunication(messageContent)) {
          ClangUtils.traceClangd(LOG, "Incoming: " + messageContent);
        }
        else {
          ClangUtils.traceClangd(LOG, "blocked incoming message");
        }
      }

      notifyListeners(message, true);
    }
  }

  private static final class ConnectionOutgoingLogger extends AbstractConnectionLogger {
    private ConnectionOutgoingLogger(@NotNull ClangDaemonContext context, @NotNull HealthMonitor healthMonitor) {
      super(context, healthMonitor);
    }

    @Override
    public void consume(Message message) throws MessageIssueException, JsonRpcException {
      // Outgoing messages also count as activity, so a server that is only being written to does
      // not look hung.
      myHealthMonitor.notifyOutgoing();

      if (ClangDebugLevel.isTraceOrMore()) {
        String messageContent = message.toString();

        if (!myContext.getMessagesFilter().matchesBlockedCommunication(messageContent)) {
          ClangUtils.traceClangd(LOG, "Outgoing: " + messageContent);
        }
        else {
          ClangUtils.traceClangd(LOG, "blocked outgoing message");
        }
      }

      notifyListeners(message, false);
    }
  }

  /**
   * Carries the kind of failure, which handleFatalError stores so that recover stops retrying.
   */
  private static final class FatalErrorException extends Exception {
    @NotNull private final ClangdFatalError myFatalError;

    private FatalErrorException(@NotNull ClangdFatalError fatalError, @NotNull String msg) {
      super(msg);
      myFatalError = fatalError;
    }

    private FatalErrorException(@NotNull ClangdFatalError fatalError, @NotNull String msg, @NotNull Throwable cause) {
      super(msg, cause);
      myFatalError = fatalError;
    }

    @NotNull
    private ClangdFatalError getFatalError() {
      return myFatalError;
    }

    @Nullable
    private static FatalErrorException dynCast(@NotNull Throwable thr) {
      if (thr instanceof FatalErrorException) {
        return (FatalErrorException)thr;
      }
      if (thr.getCause() instanceof FatalErrorException) {
        return (FatalErrorException)thr.getCause();
      }
      return null;
    }
  }
}
