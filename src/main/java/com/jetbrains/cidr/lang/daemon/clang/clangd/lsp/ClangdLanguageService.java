package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPreprocessedReportParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessedReportRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsPlanner;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSetCDBNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A clangd session of a project: files go to clangd as their documents are, each parse with the file's compile command,
 * through the request planner and the server accessor, which starts clangd and restarts it when it has crashed. A change
 * of the clangd settings has the files parsed again, with the compile commands they now give.
 */
public class ClangdLanguageService implements ClangLanguageService {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class);
  /** The clang-tidy and clazy settings a parse was made under. */
  private static final Key<List<Object>> CHECKS = Key.create("clangd.parse.checks");

  protected final @NotNull Project myProject;
  private final @NotNull ClangDaemonContext myContext;
  private final @NotNull ClangServerAccessor myServerAccessor;
  protected final @NotNull ClangRequestsPlanner myRequestsPlanner;
  private final @NotNull ExecutorService myHeavyExecutor;
  private final @NotNull ClangHeavyRequestBuilder myHeavyRequestBuilder;
  private final @NotNull ClangMemoryUsageWatchDog myMemoryUsageWatchDog;

  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myServerAccessor = new ClangServerAccessorImpl(context, false);
    myRequestsPlanner = new ClangRequestsPlanner(myServerAccessor, context.getDescriptor());
    // A single thread, so heavy requests are built one at a time, in the order they are given.
    myHeavyExecutor = ConcurrencyUtil.newSingleThreadExecutor("Clangd heavy requests [" + context.getDescriptor() + "]");
    myHeavyRequestBuilder = new ClangHeavyRequestBuilder(myHeavyExecutor);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);
    // Connected with the context as its disposable, so the subscription ends when the session is
    // disposed.
    getMessageBus().connect(context).subscribe(ClangdSettingsListener.TOPIC, new ClangdSettingsListener() {
      @Override
      public void onClangdSettingsChanged() {
        context.getLocalWorkspace().forgetParses();
      }
    });
  }

  @Override
  public @NotNull ClangDaemonContext getContext() {
    return myContext;
  }

  public @NotNull ClangServerAccessor getServerAccessor() {
    return myServerAccessor;
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @Override
  public @NotNull Disposable getAssociatedDisposable() {
    return myContext;
  }

  @Override
  public @NotNull ClangUrlConverter getUrlConverter() {
    return myContext.getUrlConverter();
  }

  @Override
  public @NotNull ClangIdeFacade getClangIdeFacade() {
    return myContext.getIdeFacade();
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    return myContext.getLocalWorkspace().getVersion(file.getUrl());
  }

  @Override
  public void runWithParsed(@NotNull VirtualFile file, @NotNull Consumer<Object> consumer) {
    consumer.accept(parse(file));
  }

  /**
   * Sends the file's current text to clangd if clangd does not have it, and plans its parse, unless a parse of that
   * version is under way or done. Gives the parse, or null for a file with no document.
   */
  public synchronized @Nullable ClangParseResponse parse(@NotNull VirtualFile file) {
    Document document = myContext.getIdeFacade().getDocument(file);
    // Once the session is stopped, nothing more goes to clangd.
    if (document == null || myContext.isStopped()) return null;
    String url = file.getUrl();
    String text = document.getText();
    ClangLocalWorkspace localWorkspace = myContext.getLocalWorkspace();
    // The version read after this update is the version of this text.
    ClangLocalWorkspace.Update update = localWorkspace.update(url, text);
    int version = localWorkspace.getVersion(url);
    boolean saved = !myContext.getIdeFacade().isModified(file);
    // Only Open and Change send the text; any other update sends nothing.
    if (update == ClangLocalWorkspace.Update.Open) {
      planNow(ClangOpenNotification.class, ClangOpenNotification.create(myContext, url, version, text, saved), url);
    }
    else if (update == ClangLocalWorkspace.Update.Change) {
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier(getUrlConverter().toUriFromUrl(url), version);
      // The change event carries the whole text and no range, so clangd replaces the whole
      // document.
      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent(text);
      planNow(ClangChangeNotification.class, ClangChangeNotification.create(
        myContext, url, version, new DidChangeTextDocumentParams(docId, Collections.singletonList(change)), saved), url);
    }

    // a parse's findings are those of the checks set up when it was made: under other check settings it is out of date
    List<Object> checks = Arrays.asList(myContext.getIdeFacade().getClangTidyConfig(myProject, file),
                                        myContext.getIdeFacade().getClazyConfig(myProject, file));
    ClangParseResponse last = localWorkspace.getLastParse(url);
    // The last parse is reused only for the same version and the same check settings, and only if
    // it did not fail. A failed parse is planned again even at the same version.
    if (last != null && last.getVersion() == version && last.getOpState() != ClangParseResponse.OpState.Failed &&
        checks.equals(last.getUserData(CHECKS))) {
      return last;
    }
    ClangParseResponse response = new ClangParseResponse(url, version, false, 0);
    response.putUserData(CHECKS, checks);
    // Registered before it is planned, so a second call for this version finds it and returns it
    // instead of planning another parse.
    localWorkspace.addParse(response);
    ClangInteractionPromise promise = ClangReparseNotification.createPromise(myHeavyRequestBuilder, myContext, file, response, false);
    response.addPromise(promise);
    myRequestsPlanner.plan(promise);
    return response;
  }

  /**
   * The interaction is ready at once. It is marked as writing the file's content, so the planner
   * can order it against requests that read that content.
   */
  private <T extends ClangInteraction> void planNow(@NotNull Class<T> interactionClass, @NotNull T interaction, @NotNull String url) {
    myRequestsPlanner.plan(new ClangInteractionPromiseImpl.Builder<>(interactionClass, CompletableFuture.completedFuture(interaction))
                             .addWriteAccessedProperties(url, ClangProperty.Content)
                             .create());
  }

  @Override
  public @NotNull ClangStopData shutDownServer() {
    return myServerAccessor.shutDown();
  }

  @Override
  public @NotNull Future<ClangMemoryUsageInfo> getMemoryStat() {
    ServerConnection connection = myServerAccessor.getServerConnection();
    // With no running server, the answer is null and no request is sent.
    if (connection == null || !connection.isActive()) return CompletableFuture.completedFuture(null);
    CompletableFuture<ClangMemoryUsageInfo> result = new CompletableFuture<>();
    // The result is completed on every path: an answer, an error, a skip, a rejection, or a post
    // that queued nothing.
    ClangInteraction request = ClangInteraction.newInteraction("MemoryUsage")
      .action(server -> server.clionMemoryUsage().whenComplete((info, error) -> {
        if (error != null) result.completeExceptionally(error);
        else result.complete(info);
      }))
      .onSkipped(() -> result.complete(null))
      .onRejected(() -> result.complete(null))
      .create();
    // A null from post means nothing was queued, so completing here keeps callers from waiting
    // forever.
    if (myServerAccessor.post(request) == null) result.complete(null);
    return result;
  }

  @Override
  public @NotNull String getNativeStacktrace() {
    return ClangLanguageServiceUtils.getNativeStacktrace(myServerAccessor.getServerConnection());
  }

  @Override
  public @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }

  @Override
  public boolean isIndexer() {
    return myContext.isAnyIndexer();
  }

  @Override
  public boolean isActive() {
    return !myContext.isStopped();
  }

  @Override
  public @NotNull CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> fileUrls, boolean collectMacros) {
    List<CompletableFuture<ClangPreprocessedReport>> reports = new ArrayList<>();
    for (String url : fileUrls) {
      // a file clangd has not been given yet goes to it first, with its compile command
      VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
      if (file != null && !myContext.getRemoteWorkspace().getRegisteredUrls().contains(url)) parse(file);
      ClangPreprocessedReportRequest request = new ClangPreprocessedReportRequest(
        url, new ClionPreprocessedReportParams(new TextDocumentIdentifier(getUrlConverter().toUriFromUrl(url)), collectMacros));
      // Marked as reading the file's content, so the planner can order it after the text sent by
      // the parse above.
      myRequestsPlanner.plan(new ClangInteractionPromiseImpl.Builder<>(ClangPreprocessedReportRequest.class, CompletableFuture.completedFuture(request))
                               .addReadAccessedProperties(url, ClangProperty.Content)
                               .addRejectedHandler(request::onRejected)
                               .create());
      reports.add(request.getResult());
    }
    // The parts come in the order of fileUrls, and a null part adds no files. If any part fails,
    // so does the whole report; an empty list gives a report with no files.
    return CompletableFuture.allOf(reports.toArray(new CompletableFuture[0])).thenApply(done -> {
      List<ClangPreprocessedReport.PreprocessedFile> files = new ArrayList<>();
      for (CompletableFuture<ClangPreprocessedReport> report : reports) {
        // Does not block: allOf has already finished every part.
        ClangPreprocessedReport part = report.join();
        if (part != null) files.addAll(part.getPreprocessedFiles());
      }
      return new ClangPreprocessedReport(files);
    });
  }

  /** Stops the session for good. */
  @Override
  public @NotNull ClangStopData stop() {
    // The planner stops first, so no new work reaches a server that is being stopped. The context
    // is disposed last.
    myRequestsPlanner.stop();
    // Interrupts a heavy request that is being built and drops the queued ones.
    myHeavyExecutor.shutdownNow();
    ClangStopData stopData = myServerAccessor.stop();
    Disposer.dispose(myContext);
    return stopData;
  }

  /** Gives the consumer the result; unless it takes the result's future, the result is released when it returns. */
  protected <T, E extends Throwable> void applyConsumer(@NotNull ClangResultConsumer<T, E> consumer, @NotNull ClangResultImpl<T> result) throws E {
    try {
      consumer.consume(result);
    }
    finally {
      // In finally, so the result is released even when the consumer throws.
      result.releaseIfNotTaken();
    }
  }

  /** Tells clangd that the file's text is the saved one. */
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    String url = file.getUrl();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("documentSaved")
      .action((server, ws) -> {
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(getUrlConverter().toUriFromUrl(url))));
        // Marks the remote workspace's copy as saved once didSave has been sent.
        ws.modify(url, wf -> wf.put(RemoteWorkspaceFile.IS_SAVED, true));
      })
      .create());
  }

  /** Gives clangd the compile commands of the files as its compilation database. */
  public void notifySetCDB(@NotNull Collection<VirtualFile> files) {
    List<ClionCompileCommandParams> commands = new ArrayList<>();
    // One interner is shared by all the commands of this call.
    OCWorkspaceInterner interner = new OCWorkspaceInterner();
    for (VirtualFile file : files) {
      try {
        // Waits for each file's command in turn.
        ClangdCompilationCommand command = CidrConcurrentUtilsKt.waitCancelAware(getClangIdeFacade().getCompilationCommandAsync(
          getUrlConverter(), myProject, file, "", Cpp20ModulesContext.DISABLED, interner), "compilation command");
        // A file with no command, or whose command failed, is left out of the database; the other
        // files still go.
        if (command != null) commands.add(command.ccParams);
      }
      catch (ExecutionException e) {
        LOG.warn("No compile command for " + file.getPath(), e);
      }
    }
    ClangSetCDBNotification notification = new ClangSetCDBNotification(new ClionSetCDBParams(commands, true));
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("setCDB").action(notification::sendNotification).requiresRecover().create());
  }
}
