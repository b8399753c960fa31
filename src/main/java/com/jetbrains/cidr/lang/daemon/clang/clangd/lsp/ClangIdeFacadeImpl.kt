/*
 * Bridges clangd requests to the IDE: it finds files and documents, lists the editors showing a
 * file, builds resolve info and compilation commands, and assembles clazy, DFA and clang-tidy
 * settings from project user data or inspection settings. The compilation command goes through
 * getResolveInfoForFile, which uses getResolveConfigurationAndKindForFile. The public clang-tidy
 * method calls the companion helper twice, once for the user's checks and once for the IDE's own
 * checks. One single-thread executor is shared by sendMessageLater and stop: after stop, new
 * messages are dropped and queued ones never run their runnable.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.ConcurrencyUtil
import com.intellij.util.SmartList
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfigUtil
import com.jetbrains.cidr.lang.settings.DfaMemoryLeakSettings
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import java.util.concurrent.CompletableFuture

/**
 * The descriptor is used only to name the messaging thread.
 */
open class ClangIdeFacadeImpl(descriptor: String) : ClangIdeFacade {
  // all incoming requests and notifications are handled in this thread
  private val myMessagingService = ConcurrencyUtil.newSingleThreadExecutor("ClangdMessagingThread [$descriptor]")
  override fun getVirtualFile(url: String) = VirtualFileManager.getInstance().findFileByUrl(url)
  /**
   * The blocking read action lets this be called from any thread; it returns null when the
   * platform gives no document for the file.
   */
  override fun getDocument(file: VirtualFile) = runReadActionBlocking { FileDocumentManager.getInstance().getDocument(file) }

  override fun getOpenRequests(project: Project, file: VirtualFile): List<OpenRequestId> {
    // A cached document is never loaded here, so a file with no cached document cannot be in an
    // editor and yields an empty list.
    val document = FileDocumentManager.getInstance().getCachedDocument(file)
    return document?.let {
      // One document can be open in editors of several projects, so only editors of the given
      // project are kept.
      EditorFactory.getInstance().editors(it)
        .filter { e -> e.project === project }
        .map { e -> EditorOpenRequestId(e) }
        .toList()
    } ?: emptyList()
  }

  override fun isModified(file: VirtualFile): Boolean {
    val fileDocManager = FileDocumentManager.getInstance()
    return fileDocManager.isFileModified(file)
  }

  /**
   * Returns null when there is no document; otherwise the two-argument overload decides, so a
   * subclass can override it.
   */
  override fun getFileFacade(file: VirtualFile): ClangFileFacade? {
    val document = getDocument(file)
    if (document == null) {
      return null
    }
    return getFileFacade(file, document)
  }

  override fun getFileFacade(file: VirtualFile, document: Document): ClangFileFacade {
    // A new facade is created on every call; nothing is cached.
    return ClangFileFacadeImpl(document)
  }

  protected fun getResolveConfigurationAndKindForFile(project: Project, vf: VirtualFile): Pair<OCResolveConfiguration?, OCLanguageKind?> {
    val workspace: OCWorkspace = OCWorkspace.getInstance(project)
    val configs = workspace.getConfigurationsForFile(vf)
    // Among the configurations the workspace has for the file, the preselected one is taken, or
    // else a suitable one; it may be null.
    val resolveConfig = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first
    val name: String = vf.name
    // The kind comes only from the file name's extension, not from the file's content, and may be
    // null.
    val kind = OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, name)
    return Pair.create(resolveConfig, kind)
  }

  /**
   * The work is synchronous, so the future is already complete; it holds null when either the
   * configuration or the kind is missing.
   */
  override fun getResolveInfoForFile(project: Project, vf: VirtualFile): CompletableFuture<ClangUtils.ResolveInfo?> {
    val configAndKind = getResolveConfigurationAndKindForFile(project, vf)
    val config = configAndKind.first
    val kind = configAndKind.second
    var resolveInfo : ClangUtils.ResolveInfo? = null
    if (config != null && kind != null) {
      resolveInfo = ClangUtils.ResolveInfo(config, vf, kind, false)
    }
    return CompletableFuture.completedFuture(resolveInfo)
  }


  override fun getCompilationCommandAsync(converter: ClangUrlConverter,
                                          project: Project,
                                          file: VirtualFile,
                                          pathToMacrosFile: String,
                                          cpp20ModulesContext: Cpp20ModulesContext,
                                          interner : OCWorkspaceInterner?): CompletableFuture<ClangdCompilationCommand?> {
    // The resolve info may be null and is passed to getCompilationCommand as it is; the future is
    // already complete, so the function runs at once on the calling thread.
    return getResolveInfoForFile(project, file).thenApply{resolveInfo ->
      ClangUtils.getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext, resolveInfo, interner)
    }
  }

  override fun getUnusedIncludesInspectionMode(project: Project, file: VirtualFile): UnusedIncludesInspectionMode? {
    // The same mode is returned for every project and file.
    return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed
  }

  override fun getClazyConfig(project: Project, file: VirtualFile): CLionClazyConfigParams? {
    val psiManager = PsiManager.getInstance(project)
    // The PSI lookup runs in a read action; a missing PSI file logs a warning and gives null.
    val psiFile = ReadAction.compute<PsiFile, Throwable> { psiManager.findFile(file) }
    if (psiFile == null) {
      ClangUtils.warnClangd(CidrLogService.LOG, "Failed to get OCPsiFile for file " + file.path)
      return null
    }
    val inspection = CommonClangTidyUtil.getClazyInspection(psiFile, project)
    // Null is also returned when the clazy inspection is missing or disabled for this file.
    return if (inspection != null && CommonClangTidyUtil.isToolEnabled(inspection, psiFile, project)) {
      CLionClazyConfigParams(inspection.clazyChecks)
    }
    else null
  }

  override fun getDFAOptions(project: Project, file: VirtualFile): ClionClangDFAConfigParams? {
    val psiManager = PsiManager.getInstance(project)
    val psiFile = ReadAction.compute<PsiFile, Throwable> { psiManager.findFile(file) }
    // A value stored in the project under CLANG_DFA_CONFIG overrides the inspection settings; even
    // an empty Optional there returns null without looking at the PSI file.
    val dfaConfigParams = project.getUserData(ClangIdeFacade.CLANG_DFA_CONFIG)
    if (dfaConfigParams != null) {
      return dfaConfigParams.orElse(null)
    }
    // With no override, DFA settings are sent only if PSI exists and clangd DFA is enabled for the
    // file.
    if (psiFile != null && OCDFAInspectionConfigUtil.isClangdDFAEnabled(psiFile)) {
      return ClionClangDFAConfigParams(
        OCDFAInspectionConfigUtil.isInspectHeaderFunctionsMode(psiFile),
        OCDFAInspectionConfigUtil.getStatementsCntLimit(psiFile),
        DfaMemoryLeakSettings.allocatingFunctions,
        DfaMemoryLeakSettings.deallocatingFunctions
      )
    }
    return null
  }

  override fun getClangTidyConfig(project: Project, file: VirtualFile): ClionClangTidyConfigParams? {
    val psiManager = PsiManager.getInstance(project)
    val psiFile = ReadAction.compute<PsiFile, Throwable> { psiManager.findFile(file) }
    if (psiFile == null) {
      ClangUtils.warnClangd(CidrLogService.LOG, "Failed to get OCPsiFile for file " + file.path)
      return null
    }
    val inspection = CommonClangTidyUtil.getClangTidyInspection(psiFile, project)
    if (inspection == null) {
      // Without the inspection, preferClangTidyFiles falls back to false.
      ClangUtils.warnClangd(CidrLogService.LOG, "Failed to get 'preferClangTidyFilesOverIDESettings' option, default one will be used")
    }
    val preferClangTidyFiles = inspection != null && inspection.isPreferClangTidyFilesOverIDESettings
    // false asks for the user's clang-tidy checks, true for the IDE's own checks.
    val clangTidyConfig = getClangTidyConfig(project, psiFile, false)
    val ourClangTidyConfig = getClangTidyConfig(project, psiFile, true)
    // StringUtil.isEmpty treats null as empty, so null is returned only when both configs are null
    // or empty.
    return if (StringUtil.isEmpty(clangTidyConfig) && StringUtil.isEmpty(ourClangTidyConfig)) {
      null
    }
    else ClionClangTidyConfigParams(ourClangTidyConfig,
                                    clangTidyConfig,
                                    preferClangTidyFiles)
  }

  /**
   * The safe call gives null when there is no tracker for the project.
   */
  override fun getPsiModificationCounter(project: Project) = PsiModificationTracker.getInstance(project)?.modificationCount

  override fun sendMessageLater(runnable: Runnable) {
    // A runnable submitted after stop is dropped without notice.
    if (!myMessagingService.isShutdown) {
      myMessagingService.execute {
        // this runnable is always called on message service thread
        while (!myMessagingService.isShutdown) {
          // each message is handled in a read action with write action priority
          if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(runnable)) {
            return@execute
          }
          // the read action was cancelled: let pending write actions finish before retrying
          ProgressIndicatorUtils.yieldToPendingWriteActions()
        }
      }
    }
  }

  override fun stop() {
    // Tasks that are already queued still reach the executor, but their loop sees the shutdown and
    // exits before running the runnable.
    myMessagingService.shutdown()
  }

  companion object {
    private fun getClangTidyConfig(project: Project,
                                   file: PsiFile,
                                   takeOurClangTidyConfig: Boolean): String? {
      // A config stored in project user data takes precedence over inspection settings; extra
      // options are read only for the IDE's own config.
      val forcedConfig =
        (if (takeOurClangTidyConfig) project.getUserData(ClangIdeFacade.CLION_CLANG_TIDY_CONFIG)
        else project.getUserData(ClangIdeFacade.CLANG_TIDY_CONFIG))
      val forcedOptions =
        if (takeOurClangTidyConfig) project.getUserData(ClangIdeFacade.CLION_CLANG_TIDY_OPTIONS) else null
      if (forcedConfig != null) {
        return CommonClangTidyUtil.getClangTidyConfig(forcedConfig,forcedOptions ?: emptyList())
      }
      // Without a forced config, settings are built only when clang-tidy runs through clangd and
      // no custom clang-tidy path is set; otherwise null.
      if (ClangUtils.isClangTidyViaClangdOn(project) && CommonClangTidyUtil.getCustomClangTidyPath() == null) {
        if (takeOurClangTidyConfig) {
          val ourClangTidyInspections = CommonClangTidyUtil.getOurInspections(true, file, project)
          // "-*" first turns off every check, and only the IDE's checks are added back: with
          // checks a and b the list joins to "-*,a,b".
          val checks = SmartList("-*").apply { addAll(ourClangTidyInspections.map { it.checkName }) }
          val checkOptions = ArrayList<ClangTidyCheckOption>().apply { ourClangTidyInspections.forEach { addAll(it.clangTidyCheckOptions) } }
          val misraInspection = CommonClangTidyUtil.getMisraInspection(file, project)
          // When the MISRA inspection exists and is enabled, its checks are added to the same
          // list.
          if (misraInspection != null && CommonClangTidyUtil.isToolEnabled(misraInspection, file, project)) {
            checks.add(misraInspection.allMisraChecks)
          }
          return CommonClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","),checkOptions)
        } else {
          val clangTidyInspection = CommonClangTidyUtil.getClangTidyInspection(file, project)
          clangTidyInspection?.let {
            // A disabled inspection gives null, so no user config is sent.
            if (!CommonClangTidyUtil.isToolEnabled(it, file, project)) return null
            // "-clion-*" is added so that the user's config never turns on the IDE's own checks,
            // which the other call covers.
            val checks: String = CommonClangTidyUtil.concatClangTidyChecks(it.clangTidyChecks, "-clion-*")
            return CommonClangTidyUtil.getClangTidyConfig(checks, it.clangTidyCheckOptions)
          } ?: return CommonClangTidyUtil.getClangTidyConfig("-clion-*", emptyList())
        }
      } else {
        return null
      }
    }
  }
}
