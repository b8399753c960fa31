/*
 * Turns clangd diagnostics for the open file into editor highlights with tooltips, quick fixes and
 * suppress options. The pass waits for the file's parsed response, then filters the diagnostics
 * and sorts them by position. Each one becomes a HighlightInfo that is stored in the shared holder
 * and keyed back to its diagnostic. The collected highlights are then rebuilt with the extra fixes
 * of their diagnostic and pushed to the editor from the background collect step. Severity,
 * highlight type and problem group all come from the diagnostic's code and severity.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfo.Builder;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.CidrLangUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils.ClangNote;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.isEmpty;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.intellij.util.containers.ContainerUtil.notNullize;
import static com.intellij.util.containers.ContainerUtil.subArrayAsList;
import static com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils.createClangTextRange;
import static com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils.filterDiagnostics;
import static com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils.isUnusedDiagnostic;
import static com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils.isUnusedIncludeDirectiveDiagnostic;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.isClangdOn;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.logServerException;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.warnClangd;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangAnnotatorUtil.shouldSupportViaFrontendClangd;
import static com.jetbrains.cidr.util.CidrConcurrentUtilsKt.waitCancelAndWriteActionAware;

/**
 * A highlighting pass that does all its work in doCollectInformation; being DumbAware, it is not
 * held back while indexes are being built.
 */
public class ClangErrorsAnnotatorPass extends TextEditorHighlightingPass implements DumbAware {

  /**
   * Most notes rendered into one tooltip; later notes are replaced by a single "...".
   */
  private static final int HINTS_LIMIT = 32;

  /**
   * Longest note text shown in a tooltip link, in characters, before it is shortened with an
   * ellipsis.
   */
  private static final int HINT_LENGTH_LIMIT = 240;

  private final static Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPass.class.getName());

  @NotNull
  private final PsiFile myFile;

  @NotNull
  private final Editor myEditor;

  /**
   * Filled by makeSimpleAnnotation during collection and read back in doCollectInformation, so its
   * contents are valid only for the current run.
   */
  @NotNull
  private final HighlightInfoHolder myHolder;

  public ClangErrorsAnnotatorPass(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Document document) {
    super(file.getProject(), document);
    myFile = file;
    myEditor = editor;
    myHolder = new HighlightInfoHolder(file);
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Clears the holder first so highlights from an earlier run are not merged in again when the
    // checks below return early.
    myHolder.clear();
    if (!isClangdOn(myProject) || !shouldSupportViaFrontendClangd(myProject, myFile))
      return;

    final VirtualFile virtualFile = myFile.getViewProvider().getVirtualFile();
    if (!ClangdBridge.isClangdShowErrors(myProject, virtualFile))
      return;

    final ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myProject);
    if (service == null) {
      return;
    }

    // A null map, from a missing parse or failed wait, becomes empty; highlights in the holder are
    // then still rebuilt, just without extra quick fixes.
    Map<ClangHighlightKey, ClangDiagnostic> clangDiags =
      notNullize(collectClangHighlightings(service, virtualFile));
    final List<HighlightInfo> hints = new ArrayList<>();
    // The holder now holds the highlights that makeAnnotations added, in sorted diagnostic order;
    // only those with a Clang problem group are published.
    for (int i = 0; i < myHolder.size(); i++) {
      HighlightInfo info = myHolder.get(i);
      final ProblemGroup problemGroup = info.getProblemGroup();
      if (problemGroup instanceof ClangProblemGroup) {
        final ClangHighlightKey highlightKey = new ClangHighlightKey(info);
        ClangDiagnostic appliedDiag = clangDiags.get(highlightKey);
        HighlightInfo hi = createHighlightInfoWithQuickFix(appliedDiag, info, service.getUrlConverter());
        if (hi != null) {
          hints.add(hi);
        }
      }
    }
    // Runs even when the list is empty, so highlights from a previous run are replaced across the
    // whole file.
    updateHighlights(hints);
  }

  @Nullable
  private HighlightInfo createHighlightInfoWithQuickFix(@Nullable ClangDiagnostic appliedDiag, @NotNull HighlightInfo info,
                                                        @NotNull ClangUrlConverter converter) {
    // copy of the highlight, extended with the fixes of the matching diagnostic
    final Builder clonedHighlight = mergeHighlights(info, info, myDocument, getColorsScheme());
    if (appliedDiag != null) {
      // The PSI element at the highlight's start gives the fixes their context; without one, only
      // the copied fixes remain.
      PsiElement psiContext = myFile.findElementAt(info.getStartOffset());
      if (psiContext != null)
        ClangQuickFixProvider.registerAdditionalQuickFixes(converter, clonedHighlight, psiContext, appliedDiag);
    }
    return clonedHighlight.create();
  }

  @Nullable
  private Map<ClangHighlightKey, ClangDiagnostic> collectClangHighlightings(@NotNull ClangLanguageService service,
                                                                            @NotNull VirtualFile virtualFile) {
    Ref<Map<ClangHighlightKey, ClangDiagnostic>> clangDiags = new Ref<>();
    // The result leaves the callback through the Ref; any early return inside it leaves the Ref
    // empty and this method returns null.
    service.runWithParsed(virtualFile, (parsedInner) -> {
      ClangParseResponse parsed = (ClangParseResponse)parsedInner;
      if (parsed == null)
        return;
      int parseVersion = parsed.getVersion();
      ClangUtils.traceClangd(LOG, "Getting highlightings and diagnostics for " + virtualFile.getName() + "[" + parseVersion + "].");
      final Future<Supplier<List<ClangDiagnostic>>> diagnosticsFuture = parsed.getDiagnostics();
      final List<ClangDiagnostic> diagnostics =
        waitForClangFuture(myProject, virtualFile, parsed.getVersion(), diagnosticsFuture, "diagnostics");
      if (diagnostics == null)
        return;
      final Trustworthiness trustworthiness = parsed.getTrustworthiness();
      Map<ClangHighlightKey, ClangDiagnostic> clangAnnots = makeAnnotations(
        service.getClangIdeFacade(),
        trustworthiness,
        diagnostics,
        service.getUrlConverter());
      clangDiags.set(clangAnnots);
    });
    return clangDiags.get();
  }

  @Nullable
  private static <T> T waitForClangFuture(@NotNull Project project, @NotNull VirtualFile virtualFile, int curFileVersion,
                                          @NotNull Future<Supplier<T>> future,
                                          @NonNls @NotNull String waitingForWhat) {
    try {
      // Long.MAX_VALUE means no practical time limit here; the wait ends on completion,
      // cancellation or an exception.
      final Supplier<T> supplier = waitCancelAndWriteActionAware(future, Long.MAX_VALUE, waitingForWhat);
      if (supplier != null) {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] received.");
        return supplier.get();
      }
      else {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable.");
      }
    }
    catch (IndexOutOfBoundsException e) {
      // An index error is logged together with the file's current version, or -2 if the service is
      // no longer started, so that a stale diagnostic version can be told apart from the latest
      // one.
      final ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      final int version = service != null ? service.getVersion(virtualFile) : -2;
      LOG.error("Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion + " while the latest version is ["
                + version + "]", e);
    }
    catch (TimeoutException e) {
      warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] took too much time.",
                 e);
    }
    catch (ProcessCanceledException e) {
      warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] is cancelled.",
                 e);
      // Cancellation is rethrown so the highlighting pass stops instead of going on with no
      // diagnostics.
      throw e;
    }
    catch (ExecutionException e) {
      logServerException(LOG, e.getMessage(), e);
    }
    // Reached on unavailable results, timeouts and execution or index errors; callers treat null
    // as "no diagnostics".
    return null;
  }

  @NotNull
  private Map<ClangHighlightKey, ClangDiagnostic> makeAnnotations(
    @NotNull ClangIdeFacade facade,
    @NotNull Trustworthiness trustworthiness,
    @Nullable List<ClangDiagnostic> diags,
    @NotNull ClangUrlConverter converter
    ) {
    HashMap<ClangHighlightKey, ClangDiagnostic> result = new HashMap<>();
    if (!isEmpty(diags)) {
      // Sorting by start line, then start column, fixes the order in which annotations enter the
      // holder; for example (3,5), (3,2) and (1,9) become (1,9), (3,2), (3,5).
      filterDiagnostics(myFile, trustworthiness, diags)
        .stream()
        .sorted((l, r) -> {
          int byLine = l.getStartLine() - r.getStartLine();
          return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
        })
        .forEachOrdered(diag -> {
          HighlightInfo annotation = makeAnnotation(facade, diag, myFile, myEditor.getDocument(), myHolder, converter);
          if (annotation != null) {
            // When two annotations produce equal keys, the later one in sorted order replaces the
            // earlier map entry.
            result.put(new ClangHighlightKey(annotation), diag);
          }
        });
    }
    return result;
  }

  @Nullable
  public static HighlightInfo makeAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull Document document,
    @NotNull HighlightInfoHolder holder,
    @NotNull ClangUrlConverter converter
    ) {
    ClangFileFacade fileFacade = facade.getFileFacade(file.getViewProvider().getVirtualFile(), document);

    // The unused-include case is tried first; a null result there falls back to a plain annotation
    // with a problem group chosen from the code.
    HighlightInfo specialAnnotation = makeSpecialAnnotation(facade, diagnostic, file, fileFacade, holder, converter);
    return specialAnnotation != null ? specialAnnotation :
           makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, null, converter);
  }

  @Nullable
  private static HighlightInfo makeSpecialAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull HighlightInfoHolder holder,
    @NotNull ClangUrlConverter converter) {
    String code = diagnostic.getCode();
    if (isUnusedIncludeDirectiveDiagnostic(diagnostic)) {
      Class<? extends OCInspectionBase> unusedIncludesInspectionClass = ClangdBridge.getUnusedIncludesInspection();
      // The short name comes from the registered inspection class if there is one, else the
      // literal default is used.
      String inspectionName = unusedIncludesInspectionClass != null ? OCInspectionUtil.getInspectionShortName(unusedIncludesInspectionClass) : "UnusedIncludes";
      // A null short name skips the special case, so makeAnnotation then treats the diagnostic as
      // an ordinary one.
      if (inspectionName == null)
        return null;
      assert code != null : "to fix the warning";
      // Ties the highlight to the unused-includes inspection by name, so its settings and
      // suppression apply instead of the Clang warning group.
      final ProblemGroup problemGroup = new CLionClangInspectionBridgeProblemGroup(inspectionName, code);
      return makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, problemGroup, converter);
    }
    return null;
  }

  @Nullable
  private static HighlightInfo makeSimpleAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull HighlightInfoHolder holder,
    @Nullable ProblemGroup problemGroup,
    @NotNull ClangUrlConverter converter) {

    final TextRange clangRange = createClangTextRange(diagnostic, fileFacade);
    // A diagnostic whose range cannot be mapped into this file produces no annotation and is not
    // added to the holder.
    if (clangRange == null)
      return null;

    String diagnosticMessage = diagnostic.getMessage();
    // Removes the fix hint that clangd appends, since the fixes are offered as quick fixes; for
    // example "unused variable 'x' (fix available)" becomes "unused variable 'x'".
    List<String> suffixesToRemove = Arrays.asList(" (fix available)",
                                                  " (fixes available)");
    for (String suffix: suffixesToRemove) {
      if (diagnosticMessage.endsWith(suffix)) {
        diagnosticMessage = diagnosticMessage.substring(0,
                                                        diagnosticMessage.length() - suffix.length());
      }
    }
    String tooltip = renderTooltip(facade, diagnosticMessage, diagnostic.getNotes(), file, fileFacade, converter);

    List<IntentionAction> fixes = new ArrayList<>(map(diagnostic.getClangdFixits(), (codeAction) -> new ClangdQuickFix(codeAction)));

    if (problemGroup == null) {
      // Codes starting with "-W" are compiler warning flags; they get a warning group that offers
      // suppress actions, and every other code, including null, gets an error group.
      if (diagnostic.getCode() != null && diagnostic.getCode().startsWith("-W")) {
        problemGroup = new ClangWarningProblemGroup(file, clangRange, diagnostic.getCode());
        // With no clangd or CLion fixes there would be nothing to attach suppress options to, so
        // an empty action is registered to carry them.
        if (diagnostic.getClangdFixits().isEmpty() && diagnostic.getClionFixits().isEmpty()) {
          // no-op fix, so that the suppress options of the warning are still registered
          IntentionAction fixToRegister = new EmptyIntentionAction(ClangWarningProblemGroup.getClangProblemName());
          fixes.add(new IntentionWrapper(fixToRegister));
        }
      }
      else {
        problemGroup = new ClangErrorProblemGroup(diagnostic.getCode());
      }
    }
    HighlightInfoType highlightInfoType = getHighlightInfoType(diagnostic, file.getProject());
    final Builder builder = HighlightInfo
      .newHighlightInfo(highlightInfoType)
      .range(clangRange)
      .description(diagnosticMessage)
      .escapedToolTip(tooltip)
      .problemGroup(problemGroup);

    // A zero-width range at a line break or at the end of the text is drawn after the line end
    // rather than as an invisible span.
    if (isAnnotationAtEndOfLine(clangRange, fileFacade.getText())) {
      builder.endOfLine();
    }

    for (IntentionAction fix: fixes) {
      // Each fix carries the group's suppress options, minus the last one, and is limited to the
      // diagnostic's range.
      builder.registerFix(fix, getSpecificSuppressOptions(problemGroup), null, clangRange, null);
    }
    final HighlightInfo clangAnnotation = builder.create();
    // Adding to the holder is what lets doCollectInformation find this highlight again later.
    holder.add(clangAnnotation);
    return clangAnnotation;
  }

  /**
   * Nothing is left to apply here, because highlighters are already set to the editor while
   * information is collected.
   */
  @Override
  public void doApplyInformationToEditor() {

  }

  private void updateHighlights(@NotNull List<HighlightInfo> newHighlights) {
    // Covers offsets 0 to the file length under this pass's id, so only this pass's highlighters
    // in that span are replaced.
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument, 0, myFile.getTextLength(), newHighlights, getId());
  }

  private static boolean isAnnotationAtEndOfLine(@NotNull Segment annotation, @NotNull CharSequence text) {
    // Only an empty range can be placed at the end of a line; for text "int x\n", range 5..5 is at
    // the line end and range 5..6 is not.
    if (annotation.getStartOffset() != annotation.getEndOffset()) {
      return false;
    }
    // An offset at or past the end of the text counts as the end of the last line, so charAt is
    // never called out of bounds.
    if (text.length() <= annotation.getStartOffset()) {
      return true;
    }
    char firstChar = text.charAt(annotation.getStartOffset());
    return firstChar == '\n' || firstChar == '\r';
  }

  @NotNull
  public static ProblemHighlightType clangdSeverity2ProblemHighlightType(@NotNull ClangDiagnostic diag) {
    final ProblemHighlightType resultType;
    // Checks run from most to least specific, so an unused include or an unresolved name gets its
    // own style even when its severity is an error or warning.
    if (isUnusedIncludeDirectiveDiagnostic(diag))
      resultType = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    else if (isUnusedDiagnostic(diag))
      resultType = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    else if (isUnresolvedIdentifierDiagnostic(diag))
      resultType = ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    else if (isDeprecationDiagnostic(diag))
      resultType = ProblemHighlightType.LIKE_DEPRECATED;
    else if (diag.getSeverity() == HighlightSeverity.ERROR)
      resultType = ProblemHighlightType.GENERIC_ERROR;
    else if (diag.getSeverity() == HighlightSeverity.WARNING)
      resultType = ProblemHighlightType.WARNING;
    else if (diag.getSeverity() == HighlightSeverity.INFORMATION || diag.getSeverity() == HighlightSeverity.WEAK_WARNING)
      resultType = ProblemHighlightType.WEAK_WARNING;
    else
      resultType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    return resultType;
  }

  @NotNull
  private static HighlightInfoType getHighlightInfoType(@NotNull ClangDiagnostic diag, @NotNull Project project) {
    ProblemHighlightType type = clangdSeverity2ProblemHighlightType(diag);
    HighlightSeverity severity = ClangDiagnosticUtils.getHighlightSeverity(diag);
    // The project's severity registrar resolves the combination, so custom severity settings in
    // the project are taken into account.
    return ProblemDescriptorUtil.getHighlightInfoType(
      type,
      severity,
      SeverityRegistrar.getSeverityRegistrar(project)
    );
  }

  private static boolean isUnresolvedIdentifierDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    String name = diagnostic.getCode();
    if (name != null) {
      switch (name) {
        case "undeclared_var_use":
        case "undeclared_var_use_suggest":
        case "no_member":
        case "unknown_typename":
        case "unknown_typename_suggest":
        // An implicit function declaration is listed here so the missing function is styled as an
        // unknown symbol instead of a plain warning.
        case "-Wimplicit-function-declaration": {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isDeprecationDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    String name = diagnostic.getCode();
    return name != null && name.equals("-Wdeprecated-declarations");
  }

  @NotNull
  @NlsSafe
  private static String renderTooltip(
    @NotNull ClangIdeFacade facade,
    @NlsSafe @NotNull String message,
    @Nullable List<String> notes,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull ClangUrlConverter converter
    ) {
    HtmlBuilder tooltip = new HtmlBuilder();
    tooltip.append(message);
    if (notes != null) {
      // The counter is increased before the check, so at most 32 notes are rendered; with 40
      // notes, the 33rd gets a line break and "..." and the loop stops.
      int counter = 0;
      for (@NlsSafe String note : notes) {
        tooltip.br();
        if (++counter > HINTS_LIMIT) {
          tooltip.append("...");
          break;
        }
        final ClangPreparedNote clangNote = parseAndPrepareNote(facade, note, file, fileFacade, converter);
        if (clangNote != null) {
          // A parsed note becomes a navigation link built from its path and offset, with text
          // shortened to at most 240 characters.
          tooltip.appendLink("#navigation/" + clangNote.path + ":" + clangNote.offset,
                             StringUtil.shortenTextWithEllipsis(clangNote.message, HINT_LENGTH_LIMIT, 0));
        }
        else {
          // Notes that cannot be parsed or placed in a file, such as built-in locations, are shown
          // as plain text.
          tooltip.append(note);
        }
      }
    }
    return tooltip.wrapWithHtmlBody().toString();
  }

  @Nullable
  private static ClangPreparedNote parseAndPrepareNote(@NotNull ClangIdeFacade facade, @NotNull String note,
                                                       @NotNull PsiFile file,
                                                       @NotNull ClangFileFacade fileFacade, @NotNull ClangUrlConverter converter) {
    // Reading documents and resolving files below needs a read lock, so calling this outside a
    // read action fails the assertion.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final ClangNote parsedNote = ClangLanguageServiceUtils.parseNote(note, converter);
    if (parsedNote != null) {
      String path = parsedNote.path;
      // A note in the annotated file itself keeps the caller's file facade and switches to the
      // file's full path.
      if (path.contentEquals(file.getName())) {
        path = file.getVirtualFile().getPath();
      }
      else if (path.contentEquals("<built-in>")) {
        return null;
      }
      else {
        // Other paths are resolved to the best matching file, taking only candidates in project
        // sources or libraries; the link keeps the path as the note gave it.
        final VirtualFile vf = CidrLangUtil.findBestFile(file.getProject(), parsedNote.path, parsedNote.line, parsedNote.character,
                                                         candidate -> ClangdBridge.isInProjectSourcesOrLibraries(file.getProject(),
                                                                                                                 candidate));
        fileFacade = vf != null ? facade.getFileFacade(vf) : null;
      }
      if (fileFacade == null) {
        warnClangd(LOG, "Failed to find a document for " + path);
        return null;
      }
      return new ClangPreparedNote(parsedNote.message, path,
                                   fileFacade.getLineStartOffset(Math.max(0, parsedNote.line - 1)) + Math.max(0, parsedNote.character - 1));
    }
    return null;
  }

  /**
   * Holds one note ready for the tooltip: its text, the path for the link and the absolute offset
   * to jump to.
   */
  private static final class ClangPreparedNote {

    @NlsSafe
    @NotNull
    final String message;

    @NlsSafe
    @NotNull
    final String path;

    final int offset;

    private ClangPreparedNote(@NlsSafe @NotNull String message, @NlsSafe @NotNull String path, int offset) {
      this.message = message;
      this.path = path;
      this.offset = offset;
    }
  }

  @NotNull
  public static Builder mergeHighlights(@NotNull HighlightInfo newHighlight, @NotNull HighlightInfo oldHighlight,
                                        @Nullable Document document, @Nullable EditorColorsScheme scheme) {

    // Range, type, severity, description, tooltip and problem group all come from the new
    // highlight; only text attributes and fixes may come from the old one.
    Builder mergedBuilder =
      HighlightInfo.newHighlightInfo(newHighlight.type).range(new TextRange(newHighlight.startOffset, newHighlight.endOffset))
        .severity(newHighlight.getSeverity());
    if (newHighlight.getDescription() != null) {
      mergedBuilder.description(newHighlight.getDescription());
    }
    if (newHighlight.isAfterEndOfLine()) {
      mergedBuilder.endOfLine();
    }
    if (newHighlight.getToolTip() != null) {
      mergedBuilder.escapedToolTip(newHighlight.getToolTip());
    }

    final ProblemGroup clangProblemGroup = newHighlight.getProblemGroup();
    if (clangProblemGroup != null) {
      mergedBuilder.problemGroup(clangProblemGroup);
    }
    // prefer the old highlight's text attributes, fall back to the new one's
    TextAttributes textAttributes = oldHighlight.getTextAttributes(null, scheme);
    // Attributes are used only if they would show something on this range; with neither candidate
    // usable, none are set.
    if (textAttributes == null || !canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
      textAttributes = newHighlight.getTextAttributes(null, scheme);
      if (textAttributes == null || !canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
        textAttributes = null;
      }
    }
    if (textAttributes != null) {
      mergedBuilder.textAttributes(textAttributes);
    }

    final TextRange newRange = new TextRange(newHighlight.getStartOffset(), newHighlight.getEndOffset());
    // Each fix of the old highlight is registered again on the new range, with suppress options
    // from the new highlight's group; the callback returns null so the walk goes on to the next
    // fix.
    oldHighlight.findRegisteredQuickFix((desc, range) -> {
      String name = desc.getDisplayName();
      HighlightDisplayKey displayKey = name != null ? HighlightDisplayKey.find(name) : null;
      mergedBuilder.registerFix(desc.getAction(), getSpecificSuppressOptions(clangProblemGroup), name, newRange, displayKey);
      return null;
    });


    return mergedBuilder;
  }

  @Nullable
  private static List<IntentionAction> getSpecificSuppressOptions(@Nullable ProblemGroup clangProblemGroup) {
    // Only Clang warning groups offer specific suppress options; errors and other groups get none.
    if (!(clangProblemGroup instanceof ClangWarningProblemGroup)) {
      return null;
    }

    final ClangWarningProblemGroup warningProblemGroup = (ClangWarningProblemGroup)clangProblemGroup;

    // all suppress options except the last one
    final SuppressIntentionAction[] actions = warningProblemGroup.getSuppressActions(null);
    // Drops the last suppress action the group returns and keeps all the others.
    return subArrayAsList(actions, 0, actions.length - 1);
  }

  private static boolean canApplyTextAttributes(@Nullable TextAttributes textAttributes, @Nullable Document document, int startOffset,
                                                int endOffset) {
    if (textAttributes == null) {
      return false;
    }
    // Without a document the characters cannot be checked, so the attributes are accepted.
    if (document == null) {
      return true;
    }
    // Attributes count as visible if they have an error stripe color or the range holds a
    // non-whitespace character; a range over "  \t" with no stripe color is rejected.
    if (hasVisibleUnderline(textAttributes) || hasVisibleCharacters(document, startOffset, endOffset)) {
      return true;
    }
    return false;
  }

  private static boolean hasVisibleUnderline(@NotNull TextAttributes attributes) {
    return attributes.getErrorStripeColor() != null;
  }

  private static boolean hasVisibleCharacters(@NotNull Document document, int from, int to) {
    assert from <= to : "Why 'from' offset is greater than 'to' offset?";

    // An empty range has no characters, so it is never visible on its own.
    if (from == to) {
      return false;
    }

    final CharSequence sequence = document.getImmutableCharSequence();

    // Stops at the first non-whitespace character, so a long range is scanned only up to its first
    // visible character.
    for (int offset = from; offset < to; offset++) {
      if (!Character.isWhitespace(sequence.charAt(offset))) {
        return true;
      }
    }

    return false;
  }
}
