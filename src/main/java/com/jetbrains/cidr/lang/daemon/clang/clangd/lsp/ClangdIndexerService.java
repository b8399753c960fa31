/*
 * Client-side companion to a clangd server that tracks indexer state, pause status and a bounded
 * in-memory log, and forwards indexer commands, settings and custom analysis batches through the
 * shared request planner. Message-bus listeners installed by the constructor do several jobs: they
 * update the state, record files whose parse was still running when the server failed, append log
 * lines, and drive a background progress task. A custom-task run follows a fixed order: open a
 * batch, add the DFA, clang-tidy and Clazy params, then flush it, and on any failure the batch is
 * dropped. A scheduled watcher resends save notifications that the server appears to have missed,
 * and stop cancels it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.WaitFor;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFlushCustomTasksParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunBuildDfaParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClangTidyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClazyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.IndexerState;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdIndexerService extends ClangdLanguageService {
  private static final Logger LOG = Logger.getInstance(ClangdIndexerService.class.getName());

  /**
   * Paths whose parse had started more times than it finished when the server failed; every access
   * synchronizes on this set itself.
   */
  @NotNull private final Set<String> myDangerousFiles = new HashSet<>();
  /**
   * Bounded to 4096 entries by addAppLogMessage, oldest first out; all access synchronizes on the
   * list, and LinkedList keeps remove(0) cheap.
   */
  @NotNull private final List<String> myAppLog = new LinkedList<>();
  /**
   * Runs the indexing progress tasks and also serves as the lock guarding myLastTask.
   */
  @NotNull private final BackgroundTaskQueue myQueue;
  /**
   * The progress task currently shown; read and replaced only while holding myQueue.
   */
  @Nullable private MyIndexingProgressTask myLastTask = null;
  /**
   * Volatile because listener threads write these fields, while isPaused, getState and
   * waitUntilIdle read them from other threads.
   */
  private volatile boolean myPaused = false;
  @NotNull private volatile IndexerState myState = IndexerState.Idle;
  /**
   * Copy-on-write lists let listeners be added or removed while a notification loop is iterating
   * over them.
   */
  @NotNull private final List<Consumer<Boolean>> myPausedListeners = new CopyOnWriteArrayList<>();
  @NotNull private final List<Consumer<IndexerState>> myStateListeners = new CopyOnWriteArrayList<>();
  /**
   * Cancelled in stop so the periodic check does not outlive the service.
   */
  @NotNull private final ScheduledFuture<?> myUnsavedWatcherFuture;

  public ClangdIndexerService(@NotNull ClangDaemonContext context) {
    super(context);

    myQueue = new BackgroundTaskQueue(context.getProject(), ClangdBundle.message("clangd.indexing.message"));
    // myQueue must be assigned before installIndexingProgressIfNeeded, whose listeners lock and
    // use it.
    myUnsavedWatcherFuture = startUnsavedFilesWatcher(context);

    installDangerousFilesListener();
    installIndexLoggerIfNeeded();
    installIndexingProgressIfNeeded(context);
  }

  public boolean isPaused() {
    return myPaused;
  }

  @NotNull
  public IndexerState getState() {
    return myState;
  }

  /**
   * Polls until the state becomes Idle or the timeout elapses, and returns nothing either way, so
   * a caller cannot tell a timeout from success.
   */
  public void waitUntilIdle(int timeoutMSecs) {
    new WaitFor(timeoutMSecs) {
      @Override
      protected boolean condition() {
        return myState == IndexerState.Idle;
      }
    };
  }

  public void addPausedListener(@NotNull Consumer<Boolean> listener) {
    myPausedListeners.add(listener);
  }

  public void addStateListener(@NotNull Consumer<IndexerState> listener) {
    myStateListeners.add(listener);
  }

  public void removeStateListener(@NotNull Consumer<IndexerState> listener) {
    myStateListeners.remove(listener);
  }

  @NotNull
  public List<String> getCopyOfAppLog() {
    // Copying under the lock lets callers iterate freely while addAppLogMessage keeps appending.
    synchronized (myAppLog) {
      return new ArrayList<>(myAppLog);
    }
  }

  @NotNull
  public Set<String> getCopyOfDangerousFiles() {
    synchronized (myDangerousFiles) {
      return new HashSet<>(myDangerousFiles);
    }
  }

  @NotNull
  public CompletableFuture<String> requestServerState() {
    CompletableFuture<String> result = new CompletableFuture<>();

    // The future resolves with the server's reply, or with the literal strings "skipped" or
    // "rejected" when the planner does not run the action, so it never completes exceptionally
    // from those paths.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("requestServerState")
      .action(server -> ClangUtils.tie(server.clionRequestServerState(), result))
      .onSkipped(() -> result.complete("skipped"))
      .onRejected(() -> result.complete("rejected"))
      .requiresRecover(true)
      .create());

    return result;
  }

  @NotNull
  public CompletableFuture<Boolean> executeCommand(@NotNull ClangIndexerCommand command) {
    CompletableFuture<Boolean> result = new CompletableFuture<>();

    // Pause and resume are mirrored locally both after sending and when the interaction is
    // skipped, so workspace and listeners follow the command even without a server; a rejected
    // command changes nothing.
    Consumer<ClangRemoteWorkspace> handlePause = ws -> {
      if (command.isPause()) {
        ws.setPaused(true);
        changePaused(true);
      } else if (command.isResume()) {
        ws.setPaused(false);
        changePaused(false);
      }
    };

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction(command.getCommand())
      .action((server, ws) -> {
        // The pause flag is updated right after the request is issued, not after the server
        // answers it.
        ClangUtils.tie(result, server.clionIndexerCommand(new ClionIndexerCommandParams(command.getCommand(), command.getArgument())));
        handlePause.accept(ws);
      })
      .onSkipped(ws -> {
        result.complete(false);
        handlePause.accept(ws);
      })
      .onRejected(() -> result.complete(false))
      .requiresRecover()
      .create());

    return result;
  }

  /**
   * Listeners run synchronously on the thread that applied the command.
   */
  private void changePaused(boolean newValue) {
    myPaused = newValue;
    for (Consumer<Boolean> listener : myPausedListeners) {
      listener.accept(newValue);
    }
  }

  /**
   * Blocks the caller through each step of the batch protocol, then hands the consumer a result
   * built on the tasks' master future; any step failing drops the batch and rethrows.
   */
  public <E extends Throwable> void runCustomTasks(@NotNull List<VirtualFile> files, @NotNull ClangdIndexerCustomTasks tasks,
                                                   @NotNull ClangResultConsumer<Void, E> consumer) throws E {
    if (LOG.isTraceEnabled()) LOG.trace("Scheduled custom tasks: " + tasks);
    // Task params were built for this indexer, so they must belong to the same instance.
    assert tasks.getIndexer() == this;
    AtomicBoolean mayHaveStarted = new AtomicBoolean(false);

    CompletableFuture<Integer> newBatch = sendNewCustomTasksBatch();

    try {
      // The batch id from the server tags every params list below; a null id fails here and goes
      // through the cleanup path.
      int batchId = Objects.requireNonNull(CidrConcurrentUtilsKt.waitCancelAware(newBatch, "sendNewCustomTasksBatch"));

      for (ClionRunBuildDfaParams params : tasks.getAllDfaParams(batchId)) {
        CidrConcurrentUtilsKt.waitCancelAware(sendAddDfaBuildTasks(params), "sendAddDfaBuildTasks");
      }

      for (ClionRunClangTidyParams params : tasks.getAllClangTidyParams(batchId)) {
        CidrConcurrentUtilsKt.waitCancelAware(sendAddClangTidyTasks(params), "sendAddClangTidyTasks");
      }

      for (ClionRunClazyParams params : tasks.getAllClazyParams(batchId)) {
        CidrConcurrentUtilsKt.waitCancelAware(sendAddClazyTasks(params), "sendAddClazyTasks");
      }

      // Set only once every add has been acknowledged, just before the flush, because only from
      // then on may the server be running these tasks and need an explicit cancel.
      mayHaveStarted.set(true);
      CidrConcurrentUtilsKt.waitCancelAware(sendFlushCustomTasksBatch(batchId, false), "sendFlushCustomTasksBatch");
    }
    catch (Throwable ex) {
      // thenAccept fires only if the batch was created normally, so a failed creation sends no
      // drop request.
      newBatch.thenAccept(id -> sendFlushCustomTasksBatch(id, true));
      if (mayHaveStarted.get()) {
        //noinspection unused
        CompletableFuture<Boolean> ignored = executeCommand(ClangIndexerCommand.Companion.CANCEL(files));
      }
      // Cancelling the local task bookkeeping before rethrowing keeps its master future from
      // waiting forever.
      tasks.cancel();
      ExceptionUtil.rethrow(ex);
    }

    CompletableFuture<Void> masterFuture = tasks.getMasterFuture();
    // Cancelling the result sends CANCEL for the files only while the master future is still
    // pending; once it is done there is nothing to stop.
    ClangResultImpl<Void> results = new ClangResultImpl<>("runCustomTasks", masterFuture, () -> {
      if (!masterFuture.isDone()) {
        //noinspection unused
        CompletableFuture<Boolean> ignored = executeCommand(ClangIndexerCommand.Companion.CANCEL(files));
      }
    });

    applyConsumer(consumer, results);
  }

  @NotNull
  private CompletableFuture<Integer> sendNewCustomTasksBatch() {
    CompletableFuture<Integer> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("sendNewCustomTasksBatch")
                                        .action(server -> ClangUtils.tie(result, server.clionNewCustomTasksBatch()))
                                        .requiresRecover()
                                        .onSkipped(() -> result.completeExceptionally(new IllegalStateException("Skipped")))
                                        .onRejected(() -> result.completeExceptionally(new IllegalStateException("Rejected")))
                                        .create());

    return result;
  }

  @NotNull
  private CompletableFuture<Object> sendAddDfaBuildTasks(@NotNull ClionRunBuildDfaParams params) {
    CompletableFuture<Object> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("sendAddDfaBuildTasks")
                                        .action(server -> ClangUtils.tie(result,  server.clionAddBuildDfaTasks(params)))
                                        .onSkipped(() -> result.completeExceptionally(new IllegalStateException("Skipped")))
                                        .onRejected(() -> result.completeExceptionally(new IllegalStateException("Rejected")))
                                        .create());

    return result;
  }

  @NotNull
  private CompletableFuture<Object> sendAddClangTidyTasks(@NotNull ClionRunClangTidyParams params) {
    CompletableFuture<Object> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("sendAddClangTidyTasks")
                                        .action(server -> ClangUtils.tie(result, server.clionAddClangTidyTasks(params)))
                                        .onSkipped(() -> result.completeExceptionally(new IllegalStateException("Skipped")))
                                        .onRejected(() -> result.completeExceptionally(new IllegalStateException("Rejected")))
                                        .create());

    return result;
  }

  @NotNull
  private CompletableFuture<Object> sendAddClazyTasks(@NotNull ClionRunClazyParams params) {
    CompletableFuture<Object> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("sendAddClazyTasks")
                                        .action(server -> ClangUtils.tie(result, server.clionAddClazyTasks(params)))
                                        .onSkipped(() -> result.completeExceptionally(new IllegalStateException("Skipped")))
                                        .onRejected(() -> result.completeExceptionally(new IllegalStateException("Rejected")))
                                        .create());

    return result;
  }

  @NotNull
  private CompletableFuture<Object> sendFlushCustomTasksBatch(int id, boolean drop) {
    CompletableFuture<Object> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction("sendFlushCustomTasksBatch")
        .action(server -> ClangUtils.tie(result, server.clionFlushCustomTasksBatch(new ClionFlushCustomTasksParams(id, drop))))
        .onSkipped(() -> result.completeExceptionally(new IllegalStateException("Skipped")))
        .onRejected(() -> result.completeExceptionally(new IllegalStateException("Rejected")))
        .create());

    return result;
  }

  @NotNull
  public CompletableFuture<Boolean> notifySettingsChanged(@NotNull ClionIndexerParams newParams) {
    CompletableFuture<Boolean> result = new CompletableFuture<>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("setMode")
      .action(server -> ClangUtils.tie(result, server.clionSetIndexerOpts(newParams)))
      .onRejected(() -> result.complete(false))
      .onSkipped(() -> result.complete(false))
      .requiresRecover()
      .create());

    return result;
  }

  @Override
  @NotNull
  public ClangStopData stop() {
    // Interrupting a pass that is already running, before the base class stops the context.
    myUnsavedWatcherFuture.cancel(true);

    return super.stop();
  }

  private void installDangerousFilesListener() {
    // Reacts only to server failure, taking a snapshot of which files were mid-parse at that
    // moment.
    getMessageBus().connect(getAssociatedDisposable()).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onServerFailure() {
        // Locking around the whole telemetry scan means getCopyOfDangerousFiles never sees a
        // half-filled update.
        synchronized (myDangerousFiles) {
          getContext().getTelemetry().getGeneralTelemetry().forEachParsedFile((path, stats) -> {
            // More starts than finishes means the file was being parsed when the server failed,
            // e.g. started 3 and finished 2.
            if (stats.parseStartedCounter > stats.parseFinishedCounter) {
              myDangerousFiles.add(path);
            }
          });
        }
      }
    });
  }

  private void installIndexLoggerIfNeeded() {
    // This state-tracking subscriber is installed in unit-test mode too; only the logging
    // subscriber below is skipped there.
    getMessageBus().connect(getAssociatedDisposable()).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onIndexingStateChanged(@NotNull IndexerState state) {
        myState = state;
        for (Consumer<IndexerState> l : myStateListeners) {
          l.accept(state);
        }
      }

      @Override
      public void onServerFailure() {
        // Failure and shutdown reset the state to Idle so that waitUntilIdle and state listeners
        // are not left seeing an active indexer.
        onIndexingStateChanged(IndexerState.Idle);
      }

      @Override
      public void onServerShutDown() {
        onIndexingStateChanged(IndexerState.Idle);
      }
    });

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    getMessageBus().connect(getAssociatedDisposable()).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      // Defers the "Indexing started" line to the first progress event after a start notification.
      private boolean indexStartedCame = false;
      // Starting from -1 makes the first progress value, even 0, get logged.
      private int lastReportedPercent = -1;

      @Override
      public void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
        indexStartedCame = true;
        lastReportedPercent = -1;
      }

      @Override
      public void onIndexingProgress(int percentage, @NlsSafe String message) {
        if (indexStartedCame) {
          addAppLogMessage("Indexing started");
          indexStartedCame = false;
        }
        // Repeated percentages are collapsed, e.g. progress events of 5, 5 and 6 yield two log
        // lines.
        if (percentage != lastReportedPercent) {
          lastReportedPercent = percentage;
          addAppLogMessage("Progress: " + message + " (" + percentage + "%)");
        }
      }

      @Override
      public void onIndexingFinished(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
        // With two deleted paths and directory d, this reads "Indexing finished! 2 deleted  (d)",
        // followed by "Deleted paths:" and one indented line per path.
        final StringBuilder sb = new StringBuilder("Indexing finished! " +
                                                   deletedPaths.size() +
                                                   " deleted " +
                                                   " (" +
                                                   symbolsDirPath +
                                                   ")");
        if (!deletedPaths.isEmpty()) {
          sb.append("Deleted paths:\n");
          for (final String path : deletedPaths) {
            sb.append("  ").append(path).append("\n");
          }
        }

        addAppLogMessage(sb.toString());
      }

      @Override
      public void onIndexingMessage(@NotNull String message) {
        addAppLogMessage(message);
      }
    });
  }

  /**
   * Cancellable background task whose run blocks until myFinished completes, sharing its indicator
   * with the progress listener through a volatile field.
   */
  private static class MyIndexingProgressTask extends Task.Backgroundable {
    private final ClangdIndexingTaskId myTaskId;
    private final ClangdIndexerService myService;
    /**
     * Completed by the service when indexing starts again, is cancelled, finishes, or the server
     * fails.
     */
    private final CompletableFuture<Object> myFinished = new CompletableFuture<>();
    @Nullable
    private volatile ProgressIndicator myAssignedIndicator = null;

    private MyIndexingProgressTask(@NotNull Project project, @NotNull ClangdIndexerService service, @NotNull ClangdIndexingTaskId taskId) {
      super(project, ClangdBundle.message("clangd.indexing.message"), true);
      myService = service;
      myTaskId = taskId;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      try {
        myAssignedIndicator = indicator;

        // Only preprocessing and indexing set an indicator text; any other id keeps the default.
        switch (myTaskId) {
          case preprocessing:
            Objects.requireNonNull(myAssignedIndicator).setText(ClangdBundle.message("clangd.preprocessing.message"));
            break;
          case indexing:
            Objects.requireNonNull(myAssignedIndicator).setText(ClangdBundle.message("clangd.indexing.message"));
            break;
        }

        indicator.setIndeterminate(false);
        indicator.setFraction(0);

        try {
          // A user cancel raises ProcessCanceledException here, which is turned into a CANCEL_ALL
          // command sent without waiting for its reply; the fraction is still set to 1 afterwards.
          CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(myFinished, "indexing future");
        } catch (ProcessCanceledException ex) {
          //noinspection unused
          CompletableFuture<Boolean> result = myService.executeCommand(ClangIndexerCommand.Companion.CANCEL_ALL());
        }

        indicator.setFraction(1);
      } catch (ExecutionException ignored) {
      }
    }

  }

  // Periodically reports files that the server still considers unsaved but that are saved in the IDE.
  @NotNull
  private ScheduledFuture<?> startUnsavedFilesWatcher(@NotNull ClangDaemonContext context) {
    // Runs first after 60000 ms and then 60000 ms after each pass ends, so passes never overlap;
    // it does nothing once the context is stopped.
    return AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(() -> {
      if (!context.isStopped()) {
        Set<String> unsavedUrlsAtIndexer = context.getRemoteWorkspace().getUnsavedFiles();
        ArrayList<VirtualFile> savedFiles = new ArrayList<>();
        for (String unsavedUrl : unsavedUrlsAtIndexer) {
          // URLs with no matching VirtualFile are skipped, and only files the IDE reports as
          // unmodified count as saved.
          VirtualFile vf = context.getIdeFacade().getVirtualFile(unsavedUrl);
          if (vf != null && !context.getIdeFacade().isModified(vf))
          {
            savedFiles.add(vf);
          }
        }

        // Each saved file found this way is renotified, which should drop it from the server's
        // unsaved set.
        if (!savedFiles.isEmpty()) {
          LOG.warn("Found " + savedFiles.size() + " unreported saved files");
          for (VirtualFile savedFile : savedFiles) {
            notifyDocumentSaved(savedFile);
          }
        }
      }
    }, 60000, 60000, TimeUnit.MILLISECONDS);
  }

  private void addAppLogMessage(@NotNull String message) {
    synchronized (myAppLog) {
      // Once the log is full, the oldest entry is removed before adding, so the size never exceeds
      // 4096.
      if (myAppLog.size() >= 4096) {
        myAppLog.remove(0);
      }
      myAppLog.add(message);
    }
  }

  private void installIndexingProgressIfNeeded(@NotNull ClangDaemonContext context) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    // The setting is read only once, when the service is built, so changing it later does not add
    // or remove the progress UI for this service.
    if (!ClangdSettings.getInstance(myProject).getIndexerShowProgress()) {
      return;
    }

    // Subscribed with the context as the disposable, while the other listeners use
    // getAssociatedDisposable.
    context.getMessageBus().connect(context).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
        synchronized (myQueue) {
          // A new start clears queued tasks and ends the previous task's wait, so at most one
          // progress task remains active.
          myQueue.clear();
          if (myLastTask != null) {
            myLastTask.myFinished.complete(true);
            myLastTask = null;
          }
          myLastTask = new MyIndexingProgressTask(myProject, ClangdIndexerService.this, taskId);
          myQueue.run(myLastTask);
        }
      }

      @Override
      public void onIndexingProgress(int percentage, @NlsSafe String message) {
        synchronized (myQueue) {
          if (myLastTask != null && myLastTask.myAssignedIndicator != null) {
            // Percentages map onto the 0..1 fraction, e.g. 42 becomes 0.42.
            Objects.requireNonNull(myLastTask.myAssignedIndicator).setFraction(percentage / 100.0);
            Objects.requireNonNull(myLastTask.myAssignedIndicator).setText2(message);
          }
        }
      }

      @Override
      public void onIndexingCanceled() {
        onIndexingFinishedImpl();
      }

      @Override
      public void onIndexingFinished(@NotNull List<String> deletedSymbolsPaths, @NotNull String symbolsDirPath) {
        onIndexingFinishedImpl();
      }

      @Override
      public void onServerFailure() {
        onIndexingFinishedImpl();
      }

      // Shared by the cancel, finish and failure events: it releases the blocked task so its
      // indicator closes, and clears myLastTask so later progress events are ignored.
      private void onIndexingFinishedImpl() {
        synchronized (myQueue) {
          if (myLastTask != null) {
            myLastTask.myFinished.complete(true);
            myLastTask = null;
          }
        }
      }
    });
  }
}
