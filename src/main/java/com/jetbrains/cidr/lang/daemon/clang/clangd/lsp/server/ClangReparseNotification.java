/*
 * Builds and sends a clangd reparse notification for one version of a file. createPromise fetches
 * the compilation command asynchronously and then calls create. create assembles the reparse
 * parameters from that command (or a fallback), the clang-tidy, clazy and DFA settings and the
 * preamble version, then stores the trustworthiness on the shared ClangParseResponse. When sent,
 * the notification pushes the macro-definitions document and any helper documents the command line
 * calls for, then issues the reparse and moves the response's op state to Sent. Rejection and
 * skipping instead drive the response towards Failed and complete its answers.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ParsingParamsTransformer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangReparseNotification
  extends ClangFileBasedNotification<ClangReparseNotification.ReparseData> {

  /**
   * Payload carried by the notification. doSend sends its params, and toNextRemoteState records
   * them as the file's remote compilation command.
   */
  static class ReparseData {
    @NotNull
    public final ClangDaemonContext context;
    @NotNull
    public final String url;
    @NotNull
    public final ClionReparseTextDocumentParams params;

    ReparseData(@NotNull ClangDaemonContext context, @NotNull String url, @NotNull ClionReparseTextDocumentParams params) {
      this.context = context;
      this.url = url;
      this.params = params;
    }
  }

  /**
   * Response shared with the caller. This notification advances its op state and stores the
   * trustworthiness and unsaved-files user data on it.
   */
  @NotNull
  private final ClangParseResponse myResponse;

  /**
   * Preprocessor defines taken from the compilation command, or empty when there is none. They are
   * compared with the remote macros document before anything is resent.
   */
  @NotNull
  private final String myMacroDefinitions;

  /**
   * When true, the side documents are sent and the remote file is recorded with IS_PARSED false,
   * but no clionReparse request goes out.
   */
  private final boolean myPrepareOnly;

  /**
   * The promise declares a read of the file's Content and a write of its Ast at the response URL.
   * The compilation command is requested with the macros file path for the same URL, and its
   * result feeds create. create may return null, which completes the future with null.
   */
  @NotNull
  public static ClangInteractionPromise createPromise(@NotNull ClangHeavyRequestBuilder builder,
                                                      @NotNull ClangDaemonContext context,
                                                      @NotNull VirtualFile virtualFile,
                                                      @NotNull ClangParseResponse response,
                                                      boolean prepareOnly) {
    final File macrosPath = ClangRequestsHelper.getMacrosFilePath(context, response.getUrl());
    final CompletableFuture<ClangReparseNotification> futureRequest =
      builder.laterAsync(() -> context.getIdeFacade()
        .getCompilationCommandAsync(context.getUrlConverter(), context.getProject(), virtualFile, macrosPath.getPath(),
                                    Cpp20ModulesContext.create(context), null)
        .thenApply(
          (cc) -> ClangReparseNotification
            .create(context, virtualFile, response, cc, prepareOnly))
      );
    return new ClangInteractionPromiseImpl.Builder<>(ClangReparseNotification.class, futureRequest)
        .addReadAccessedProperties(response.getUrl(), ClangProperty.Content)
        .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
        .addRejectedHandler(() -> {
          // This predicate holds only when every given reparse promise failed or completed with
          // null. If nextOpState accepts the move to Failed, the failure is logged and the
          // response's answers are completed so nothing waiting on them stays pending.
          final Predicate<List<ClangInteractionPromise>> allReparsesFailed = (reparses) -> ContainerUtil.all
            (reparses, reparse -> isFailedOrNoResult(reparse.getInteraction()));
          if (response.nextOpState(ClangParseResponse.OpState.Failed, allReparsesFailed)) {
            ClangUtils.warnClangd(LOG, "Parse rejected for file " + response.getUrl() + " of version " + response.getVersion());
            ClangParseResponse.completeAnswers(response);
          }
        }).create();
  }

  /**
   * True for exceptional completion, or for normal completion with a null value, such as create
   * returns for a disposed project or a banned file. A future that is still pending gives false.
   */
  private static boolean isFailedOrNoResult(@NotNull CompletableFuture<?> future) {
    //noinspection unchecked,rawtypes
    return CidrConcurrentUtilsKt.isCompletedExceptionally(future) ||
           CidrConcurrentUtilsKt.isCompletedNormally(future) && CidrConcurrentUtilsKt.getIfCompletedNormally(future) == null;
  }

  /**
   * Returns null when the project is disposed or the guard bans the URL; otherwise builds the
   * ReparseData and the notification. A missing compilation command does not give null; it falls
   * back to a minimal command line.
   */
  @Nullable
  private static ClangReparseNotification create(@NotNull ClangDaemonContext context,
                                                 @NotNull VirtualFile virtualFile,
                                                 @NotNull ClangParseResponse response,
                                                 @Nullable ClangdCompilationCommand compilationCommand,
                                                 boolean prepareOnly) {
    if (context.getProject().isDisposed()) return null;

    Project project = context.getProject();
    String url = response.getUrl();
    String targetURI = context.getUrlConverter().toUriFromUrl(url);
    int version = response.getVersion();
    boolean cancellable = response.isCancellable();

    if (!ClangRequestsHelper.isAllowedByGuard(context, url)) {
      if (ClangDebugLevel.isWarnOrMore())
        CidrLogService.logOnce(Level.WARNING, "File [" + url + "] was banned!", new Exception());
      return null;
    }

    Trustworthiness trustworthiness;
    ClionCompileCommandParams compileParams;
    String macros;
    if (compilationCommand != null) {
      trustworthiness = compilationCommand.trustworthiness;
      compileParams = compilationCommand.ccParams;
      macros = compilationCommand.ppDefines;
      // command line without an explicit target is less trustworthy
      if (!ContainerUtil.exists(compileParams.getCommandLine(), arg -> arg.startsWith("--target="))) {
        trustworthiness = trustworthiness.with(4);
      }
    }
    else {
      // Fallback trustworthiness when no compilation command was produced: the default value in
      // clangd-only mode, otherwise Trustworthiness(1).
      trustworthiness = ClangdBridge.isClangdOnlyMode() ? new Trustworthiness() : new Trustworthiness(1);

      List<String> commandLine;
      // With the registry flag on, the fallback command asks clang to search header paths. A file
      // without an extension, such as a header named vector, is also parsed as a C++ system
      // header. With the flag off, the command line is empty.
      if (Registry.is("clion.search.header.paths")) {
        commandLine = new ArrayList<>(4);
        commandLine.add("clang");
        commandLine.add("--search-header-paths");
        if (virtualFile.getExtension() == null) {
          commandLine.add("-xc++-system-header");
        }
      }
      else {
        commandLine = Collections.emptyList();
      }
      compileParams = new ClionCompileCommandParams(targetURI, targetURI, "", commandLine, "/dev/null", true);
      // Empty defines still count: sendMacrosIfRequired will overwrite any non-empty remote macros
      // document with empty text.
      macros = "";
    }

    ClionClangTidyConfigParams clangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, virtualFile);
    final UnusedIncludesInspectionMode unusedInspectionMode = context.getIdeFacade().getUnusedIncludesInspectionMode(project, virtualFile);
    CLionClazyConfigParams clazyConfig = context.getIdeFacade().getClazyConfig(project, virtualFile);
    // A non-cancellable response asks for diagnostics unconditionally (Yes); a cancellable one
    // leaves it to Auto.
    ClionWantDiagnostics wantDiagnostics = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;
    ClionClangDFAConfigParams dfaOptions = context.getIdeFacade().getDFAOptions(project, virtualFile);

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(targetURI);
    docId.setVersion(version);

    ClionReparseTextDocumentParams params =
      new ClionReparseTextDocumentParams(
        docId,
        compileParams,
        clangTidyConfig,
        unusedInspectionMode,
        clazyConfig,
        wantDiagnostics,
        dfaOptions,
        response.getPreambleVersion());

    // The transform runs on the fully built params, and the trustworthiness it returns is the
    // value stored on the response just below.
    ParsingParamsTransformer transform = response.getUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM);
    if (transform != null) {
      params = transform.transform(params);
      trustworthiness = transform.transform(trustworthiness);
    }

    response.putUserData(ClangParseResponse.TRUSTWORTHINESS, trustworthiness);

    // Without DFA options, the DFA input future is completed with null here so anything waiting on
    // it is not left pending.
    if (dfaOptions == null) {
      response.getDFAInput().complete(null);
    }

    ReparseData reparseData = new ReparseData(context, url, params);

    // notNullize turns a null ppDefines into an empty string, keeping myMacroDefinitions non-null
    // for the equality check when sending.
    return new ClangReparseNotification(context, response, reparseData, StringUtil.notNullize(macros), prepareOnly);
  }

  private ClangReparseNotification(@NotNull ClangDaemonContext context,
                                   @NotNull ClangParseResponse response,
                                   @NotNull ReparseData data,
                                   @NotNull String macroDefinitions,
                                   boolean prepareOnly) {
    super(context, response.getUrl(), response.getVersion(), true, data);
    myResponse = response;
    myMacroDefinitions = macroDefinitions;
    myPrepareOnly = prepareOnly;
  }

  /**
   * Sends the ARM SVE helper document at most once per remote workspace. It returns early if the
   * workspace already holds content at that URL; otherwise it sends the full text as a change
   * notification at version 0.
   */
  private static void sendArmSveWorkaroundIfRequired(
    @NotNull ClangDaemonContext context,
    @NotNull ClangServer server,
    @NotNull ClangRemoteWorkspace ws) {
    if (ws.apply(ClangRequestsHelper.getArmSveWorkaroundUrl(), RemoteWorkspaceFile::getContent) != null) return;

    final VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(context.getUrlConverter().toUri(new File(ClangRequestsHelper.getArmSveWorkaroundPath()), false));
    docId.setVersion(0);
    final TextDocumentContentChangeEvent docChangeEvent = new TextDocumentContentChangeEvent();
    docChangeEvent.setText(ClangRequestsHelper.getArmSveWorkaroundContent());
    ClangChangeNotification.create(
      context,
      ClangRequestsHelper.getArmSveWorkaroundUrl(),
      0, new DidChangeTextDocumentParams(docId, Collections.singletonList(docChangeEvent)), false
    ).send(server, ws);
  }

  /**
   * Same pattern for the QObject definitions document, triggered when the command line references
   * Qt Core.
   */
  private static void sendQObjectDefsIfRequired(ClangDaemonContext context, @NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    if (ws.apply(ClangRequestsHelper.getQobjectDefsUrl(), RemoteWorkspaceFile::getContent) != null) return;
    VersionedTextDocumentIdentifier docIdQobject = new VersionedTextDocumentIdentifier();
    docIdQobject.setUri(context.getUrlConverter().toUri(new File(ClangRequestsHelper.getQobjectDefsPath()), false));
    docIdQobject.setVersion(0);
    TextDocumentContentChangeEvent changeEventQobject = new TextDocumentContentChangeEvent();
    changeEventQobject.setText(ClangRequestsHelper.getQobjectDefsContent());
    ClangChangeNotification.create(
      context,
      ClangRequestsHelper.getQobjectDefsUrl(),
      0,
      new DidChangeTextDocumentParams(docIdQobject, Collections.singletonList(changeEventQobject)),
      false)
      .send(server, ws);
  }

  @NotNull
  public ClangParseResponse getResponse() {
    return myResponse;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The file must already be open remotely, because the reparse works on the content the server
    // already holds.
    assert ws.isOpenedRemotely(myUrl);
    // A real reparse goes ahead only while the response's op state is still None. Once a response
    // was sent or failed, a second notification for it logs and returns false. Prepare-only
    // notifications skip this check.
    if (!myPrepareOnly && myResponse.getOpState() != ClangParseResponse.OpState.None) {
      ClangUtils.warnClangd(LOG, "Reparse notification skipped because file " + myUrl + " of version " +
                              myParams.params.getTextDocument().getVersion() + " was already parsed");
      return false;
    }

    if (ClangDebugLevel.isWarnOrMore()) {
      ClangUtils.warnClangd(LOG, (myPrepareOnly ? "Preparing" : "Reparsing") + " file " + myUrl + " of version " +
                                 myParams.params.getTextDocument().getVersion());
    }

    myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);
    // Macros and helper documents are pushed before the reparse so the server sees current defines
    // and files when it parses.
    sendMacrosIfRequired(myContext, myUrl, myMacroDefinitions, server, ws);

    if (ClangRequestsHelper.containsArmSveWorkaround(myParams.params.getCompilationCommand().getCommandLine())) sendArmSveWorkaroundIfRequired(myContext, server, ws);
    if (ClangRequestsHelper.containsQtCore(myParams.params.getCompilationCommand().getCommandLine())) sendQObjectDefsIfRequired(myContext, server, ws);


    // Prepare-only ends here: onRejected attempts the Failed transition and completes the answers,
    // and true is returned after the side documents were sent.
    if (myPrepareOnly) {
      onRejected();
      return true;
    }

    // doSend always returns true, so the op state moves to Sent right after clionReparse is
    // called.
    if (doSend(server, myParams)) {
      myResponse.nextOpState(ClangParseResponse.OpState.Sent);
      return true;
    }
    return false;
  }

  /**
   * Resends the macros document only when its text differs from the remote copy. A null remote
   * content (never sent) differs from any string, even an empty one, so the first call always
   * sends. For example, remote "#define A 1" and new "#define A 1" send nothing.
   */
  static void sendMacrosIfRequired(
    @NotNull ClangDaemonContext context,
    @NotNull String mainFileUrl,
    @NotNull String macroDefinitions,
    @NotNull ClangServer server,
    @NotNull ClangRemoteWorkspace ws) {
    final String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(context, mainFileUrl);
    final String prevMacrosContent = ws.apply(macrosUrl, RemoteWorkspaceFile::getContent);

    if (!Objects.equals(prevMacrosContent, macroDefinitions)) {
      final File macrosPath = ClangRequestsHelper.getMacrosFilePath(context, mainFileUrl);
      final VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(context.getUrlConverter().toUri(macrosPath, false));
      docId.setVersion(0);
      final TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(macroDefinitions);
      ClangChangeNotification.create(context, macrosUrl, docId.getVersion(),
                                     new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent)), false)
        .send(server, ws);
    }
  }

  /**
   * Answers are completed only when nextOpState accepts the move to Failed.
   */
  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    super.onSkipped(ws);
    if (myResponse.nextOpState(ClangParseResponse.OpState.Failed)) {
      ClangParseResponse.completeAnswers(myResponse);
    }
  }

  /**
   * Also reached from the prepare-only path of sendNotificationImpl. Completion is again tied to
   * an accepted transition to Failed.
   */
  @Override
  public void onRejected() {
    super.onRejected();
    if (myResponse.nextOpState(ClangParseResponse.OpState.Failed)) {
      ClangParseResponse.completeAnswers(myResponse);
    }
  }

  /**
   * Stores a snapshot of the workspace's unsaved files on the response.
   */
  @Override
  protected void toNextRemoteState(@NotNull ClangRemoteWorkspace ws, @NotNull ReparseData params) {
    super.toNextRemoteState(ws, params);
    myResponse.putUserData(ClangParseResponse.UNSAVED_FILES, ws.getUnsavedFiles());
  }

  /**
   * Records the final params as the remote compilation command. IS_PARSED is false for
   * prepare-only, so a later real reparse still sees the file as unparsed.
   */
  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ReparseData params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, params.params);
    wf.put(RemoteWorkspaceFile.IS_PARSED, !myPrepareOnly);
  }

  /**
   * Always reports success, because clionReparse is a fire-and-forget notification with no result
   * to check here.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ReparseData data) {
    server.clionReparse(data.params);
    return true;
  }
}
