/*
 * Runs clangd-based batch inspections (clang-tidy and Clazy) through a stateless clangd indexer
 * that is shared by one global inspection context. When diagnostics are requested for a file,
 * computeAnswers looks up a per-file, per-inspection cache of pending futures. On a miss, it
 * builds indexer tasks for the file (and, for a header, its related files), submits them together
 * and caches the futures. Requests then block on those futures. Running requests are tracked so
 * cancel can release them, and finish logs how often each entry file was scheduled for parsing.
 */
package com.jetbrains.cidr.lang.inspections

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.codeInspection.ex.Tools
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultFuture
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerCustomTasks
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerCustomTasksBuilder
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangTidyConfig
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic
import com.jetbrains.cidr.util.waitCancelAware
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

/**
 * Instances are created only through getOrCreate, which stores one coordinator per inspection
 * context.
 */
class ClangdIndexerBatchInspectionsCoordinatorImpl private constructor(
  private val myIndexer: ClangdIndexerService,
  private val myContext: GlobalInspectionContext
) : ClangdIndexerBatchInspectionsCoordinator {

  /**
   * Filled once in init and only read afterwards; getDiagnosticsImpl rejects any inspection that
   * is not in this set.
   */
  private val myEnabledInspections: MutableSet<ClangdInspectionBase> = HashSet()

  /**
   * Identity-based membership, so each result object is tracked by reference regardless of its
   * equals. It is wrapped as a synchronized set because completion callbacks remove entries
   * concurrently.
   */
  private val myPendingResults: MutableSet<ClangResultFuture<Void>> =
    Collections.synchronizedSet(
      Collections.newSetFromMap(
        IdentityHashMap()
      )
    )

  init {
    if (myContext is GlobalInspectionContextBase) {
      myEnabledInspections.addAll(myContext.tools.values.mapNotNull({ tools: Tools ->
        val tool = tools.tool.tool
        // Clazy tools are left out here, and any tool that is not a ClangdInspectionBase maps to
        // null and is dropped.
        if (tool is ClazyInspection) null else tool as? ClangdInspectionBase
      }))
    }
  }

  fun notifyCDBs() {
    val project = myContext.project
    val files = ClangLanguageServiceUtils.getProjectRoots(project)
    myIndexer.notifySetCDB(files)
  }

  /**
   * Holds at most 4096 files, and an entry expires after 10 minutes without access. Each value
   * maps an inspection short name to the pending answers for that file.
   */
  private val myAnswersCache: Cache<VirtualFile, Map<String?, PendingAnswers>> =
    Caffeine.newBuilder()
      .maximumSize(4096)
      .expireAfterAccess(Duration.ofMinutes(10))
      .build()

  fun adviseScope(files: Collection<VirtualFile>) {
    val project = myContext.project
    val clangIdeFacade = myIndexer.clangIdeFacade
    myExecutionPlan.adviseScope(project, clangIdeFacade, files)
  }

  override fun cancel() {
    // Copying and clearing under the set's own monitor is required because iterating a
    // synchronizedSet is not atomic. Releasing from the snapshot means the loop never walks the
    // shared set while completion callbacks remove from it.
    val pendingResults: List<ClangResultFuture<Void>> = synchronized(myPendingResults) {
      val result = ArrayList(myPendingResults)
      myPendingResults.clear()
      result
    }
    for (pendingResult in pendingResults) {
      pendingResult.release()
    }
  }

  // Number of times each entry file has been scheduled for parsing
  private val myParseCounters = ConcurrentHashMap<String, Int>()

  override fun finish() {
    val uniqueParses = myParseCounters.size;
    val totalParses = AtomicInteger(0);
    // The lambda cannot reassign a local var, so the sum goes through an AtomicInteger. For
    // example, entry "x" scheduled twice and "y" once gives 2 unique / 3 total.
    myParseCounters.forEach({ _: String, c: Int? -> totalParses.addAndGet(c!!) })
    LOG.info("Unique Parses/Total Parses = " + uniqueParses + " / " + totalParses)
  }

  override fun getClazyDiagnostics(file: PsiFile, inspection: ClazyInspection): List<ClangDiagnostic>? {
    return getDiagnosticsImpl(file, inspection, PendingAnswers::clangDiagnostics)
  }

  override fun getClangTidyDiagnostics(file: PsiFile, inspection: ClangTidyInspectionBase): List<ClangTidyDiagnostic>? {
    // Only the clang-tidy diagnostics that this particular inspection considers relevant are kept
    // from the shared answers.
    return getDiagnosticsImpl(file, inspection) { answers: PendingAnswers -> inspection.filterRelevant(answers.clangTidyDiagnostics()) }
  }

  private fun <T> getDiagnosticsImpl(
    file: PsiFile,
    inspection: ClangdInspectionBase,
    diagsProducer: (PendingAnswers) -> List<T>
  ): List<T>? {
    // Returns null rather than throwing, so callers treat an unknown inspection as having no
    // results.
    if (!myEnabledInspections.contains(inspection)) {
      LOG.info("Unexpected inspection: " + inspection.getShortName())
      return null
    }
    try {
      val virtualFile = file.getViewProvider().getVirtualFile()
      val shortName = inspection.getShortName()
      // A null result means no task was built for this inspection on this file, for example
      // because it had no batch configuration.
      val concreteAnswer: PendingAnswers = computeAnswers(virtualFile, shortName) ?: return null
      return diagsProducer.invoke(concreteAnswer)
    }
    catch (ex: ExecutionException) {
      LOG.error(ex)
      return null
    }
  }

  /** The file's answers for the inspection; null if no task of it was sent. */
  private fun computeAnswers(virtualFile: VirtualFile, inspectionShortName: String): PendingAnswers? {
    // A header is analysed together with its related files from the execution plan, so one request
    // schedules tasks for all of them in a single batch.
    val relatedFiles: List<VirtualFile> =
      if (ClangdBridge.isHeaderFile(myContext.getProject(), virtualFile)) myExecutionPlan.getRelatedFiles(virtualFile)
      else listOf(virtualFile)
    // getAll only guarantees results for the requested keys, so the file itself must be among them
    // for the !! lookup below.
    assert(relatedFiles.contains(virtualFile))
    val cachedAnswers: Map<VirtualFile, Map<String?, PendingAnswers>> =
      myAnswersCache.getAll(relatedFiles, { missingFiles: Set<VirtualFile?>? ->
        missingFiles as Set<VirtualFile>
        val tasksBuilder: ClangdIndexerCustomTasksBuilder = ClangdIndexerCustomTasksBuilder(myIndexer)
        val mappings: MutableMap<VirtualFile, Map<String?, PendingAnswers>> = HashMap<VirtualFile, Map<String?, PendingAnswers>>()
        for (missingFile in missingFiles) {
          val destination: MutableMap<String?, PendingAnswers> = LinkedHashMap<String?, PendingAnswers>()
          // Keys are short names; if two inspections share one, the later entry overwrites the
          // earlier.
          appendIndexerTasks(tasksBuilder, missingFile).asSequence().associateTo(destination) { it: Map.Entry<ClangdInspectionBase, PendingAnswers> -> it.key.getShortName() to it.value }
          mappings[missingFile] = destination
        }
        // All missing files' tasks go out as one batch through the shared builder.
        scheduleIndexerTasks(relatedFiles, tasksBuilder.create())
        mappings
      })

    return cachedAnswers[virtualFile]!![inspectionShortName]
  }

  /**
   * Exactly one side is set by collectTasks. Being a data class, equal configurations compare
   * equal, which lets appendIndexerTasks merge them.
   */
  private data class ExecConfig(val clangTidyConfig: ClangTidyConfig?, val clazyConfig: CLionClazyConfigParams?) {
  }

  /**
   * Builds one execution config per enabled inspection for the given file. Inspections whose
   * configuration is unavailable are logged and omitted.
   */
  private fun collectTasks(file: VirtualFile): Map<ClangdInspectionBase, ExecConfig> {
    val tasks: MutableMap<ClangdInspectionBase, ExecConfig> = HashMap<ClangdInspectionBase, ExecConfig>()
    var ourClangTidyExecConfig: ExecConfig? = null
    for (inspection in myEnabledInspections) {
      if (inspection is OurClangTidyInspection) {
        // Every OurClangTidyInspection shares a single config. If the first one yields none, the
        // next one tries again.
        if (ourClangTidyExecConfig == null) {
          val inspectionConfig: ClangTidyAnnotatorExecutionConfig? = inspection.getBatchExecutionConfig(file, myContext)
          if (inspectionConfig != null) {
            val jsonConfig = ReadAction.computeCancellable<_, RuntimeException> { inspectionConfig.getConfig(myContext.getProject()) }
            val disableCLionChecks = inspectionConfig.isDisableCLionClangTidyChecks(myContext.getProject())
            val preferClangTidyConfig = inspectionConfig.isPreferClangTidyFilesOverIDESettings(myContext.getProject())
            ourClangTidyExecConfig = ExecConfig(
              ClangTidyConfig(jsonConfig!!, disableCLionChecks, preferClangTidyConfig),
              null
            )
          }
        }
        if (ourClangTidyExecConfig != null) {
          tasks[inspection] = ourClangTidyExecConfig
        }
        else {
          logUnsupportedInspection(inspection)
        }
      }
      else if (inspection is ClazyInspection) {
        val batchExecutionConfig =
          inspection.getBatchExecutionConfig(file, myContext)!!
        val jsonConfig = ReadAction.computeCancellable<_, RuntimeException> { batchExecutionConfig.getConfig(myContext.getProject()) }
        tasks[inspection] = ExecConfig(
          null,
          CLionClazyConfigParams(jsonConfig)
        )
      }
      else if (inspection is ClangTidyInspectionBase) {
        val inspectionConfig: ClangTidyAnnotatorExecutionConfig? = inspection.getBatchExecutionConfig(file, myContext)
        if (inspectionConfig != null) {
          val jsonConfig = ReadAction.computeCancellable<_, RuntimeException> { inspectionConfig.getConfig(myContext.getProject()) }
          val disableCLionChecks = inspectionConfig.isDisableCLionClangTidyChecks(myContext.getProject())
          val preferClangTidyConfig = inspectionConfig.isPreferClangTidyFilesOverIDESettings(myContext.getProject())
          tasks[inspection] = ExecConfig(
            ClangTidyConfig(jsonConfig!!, disableCLionChecks, preferClangTidyConfig),
            null
          )
        }
        else {
          logUnsupportedInspection(inspection)
        }
      }
      else {
        LOG.error("Unexpected inspection to be run via indexer: " + inspection.getShortName())
      }
    }
    return tasks
  }

  /**
   * Futures for one file's results. A null future or a null supplier yields an empty list, never
   * null.
   */
  private data class PendingAnswers(
    val clangTidyAnswers: CompletableFuture<Supplier<List<ClangTidyDiagnostic>>>?,
    val clazyAnswers: CompletableFuture<Supplier<List<ClangDiagnostic>>>?
  ) {
    fun clangTidyDiagnostics(): List<ClangTidyDiagnostic> {
      return if (clangTidyAnswers != null) {
        // This blocks until the indexer's future delivers; the supplier is evaluated only
        // afterwards.
        val clangTidyDiagsSupplier: Supplier<List<ClangTidyDiagnostic>>? = waitCancelAware(
          clangTidyAnswers, "clangTidyAnswers")
        if (clangTidyDiagsSupplier != null) clangTidyDiagsSupplier.get() else emptyList()
      }
      else emptyList<ClangTidyDiagnostic>()
    }

    fun clangDiagnostics(): List<ClangDiagnostic> {
      return if (clazyAnswers != null) {
        val clangDiagsSupplier: Supplier<List<ClangDiagnostic>>? = waitCancelAware(clazyAnswers, "clazyAnswers")

        if (clangDiagsSupplier != null) clangDiagsSupplier.get() else emptyList()
      }
      else emptyList<ClangDiagnostic>()
    }
  }

  /**
   * Returns, for each inspection of the file, the pending answers of its configuration. Tasks are
   * added to the shared builder but not run here.
   */
  private fun appendIndexerTasks(
    tasksBuilder: ClangdIndexerCustomTasksBuilder,
    file: VirtualFile
  ): Map<ClangdInspectionBase, PendingAnswers> {
    val inspection2Config = collectTasks(file)
    val config2Answers: MutableMap<ExecConfig, PendingAnswers> = HashMap<ExecConfig, PendingAnswers>()

    // Inspections sharing the same configuration are run only once
    for (config in unique(inspection2Config.values)) {
      var clangTidyAnswers: Map<VirtualFile, CompletableFuture<Supplier<List<ClangTidyDiagnostic>>>>? = null
      if (config.clangTidyConfig != null) {
        clangTidyAnswers = ReadAction.computeCancellable<_, RuntimeException> {
          tasksBuilder.addClangTidy(
            config.clangTidyConfig.config,
            config.clangTidyConfig.disableCLionChecks, config.clangTidyConfig.preferClangTidyFiles, listOf(file)
          )
        }
      }

      var clazyAnswers: Map<VirtualFile, CompletableFuture<Supplier<List<ClangDiagnostic>>>>? = null;
      if (config.clazyConfig != null) {
        clazyAnswers = ReadAction.computeCancellable<_, RuntimeException> {
          tasksBuilder.addClazy(
            config.clazyConfig,
            listOf(file)
          )
        }
      }

      // Both add calls return maps keyed by file; only this file's future is kept.
      config2Answers[config] = PendingAnswers(clangTidyAnswers?.get(file), clazyAnswers?.get(file))
    }

    return transitivize(inspection2Config, config2Answers)
  }

  /**
   * Counts every entry URI of the batch before running it, so the counters in finish reflect
   * scheduled parses.
   */
  private fun scheduleIndexerTasks(files: List<VirtualFile>, tasks: ClangdIndexerCustomTasks) {
    for (entryFileUri in tasks.entryUris) {
      myParseCounters.compute(entryFileUri) { _: String, i: Int? ->
        if (i == null) return@compute 1
        return@compute i + 1
      }
    }
    myIndexer.runCustomTasks<RuntimeException>(files, tasks) { result ->
      val pendingResults = result.iWillNotForgetToCancelTheFuture()
      myPendingResults.add(pendingResults)
      val future = pendingResults.asFuture()
      future.whenComplete { res, ex -> myPendingResults.remove(pendingResults) }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ClangdIndexerBatchInspectionsCoordinatorImpl::class.java)

    /**
     * Locking on the context makes concurrent callers for the same context share one coordinator.
     * Returns null when no stateless indexer can be obtained, and then nothing is stored.
     */
    fun getOrCreate(context: GlobalInspectionContext): ClangdIndexerBatchInspectionsCoordinatorImpl? {
      synchronized(context) {
        var existingRunner = context.getUserData(ClangdIndexerBatchInspectionsCoordinator.INDEXER_RUNNER_KEY)
        if (existingRunner != null) {
          return existingRunner as ClangdIndexerBatchInspectionsCoordinatorImpl
        }
        var provider = ClangLanguageServiceProvider.getProvider(context.getProject())
        val indexer =
          provider!!.getOrStartStatelessIndexer()
        if (indexer == null) {
          return null
        }
        existingRunner = ClangdIndexerBatchInspectionsCoordinatorImpl(indexer, context)
        context.putUserData(ClangdIndexerBatchInspectionsCoordinator.INDEXER_RUNNER_KEY, existingRunner)
        return existingRunner
      }
    }

    private fun logUnsupportedInspection(inspection: ClangdInspectionBase) {
      LOG.info("Support running inspection via indexer: " + inspection.getShortName())
    }

    private fun unique(configs: Collection<ExecConfig>): Set<ExecConfig> {
      // Equal ExecConfigs collapse here. A map's values view is not a Set, so a HashSet is usually
      // built.
      return configs as? Set<ExecConfig> ?: HashSet(configs)
    }

    // Composes the two mappings: every key of a2b is mapped to the value its b2c entry gives
    private fun <A, B, C> transitivize(a2b: Map<A, B>, b2c: Map<B, C>): Map<A, C> {
      val a2c = HashMap<A, C>();
      for ((key, value) in a2b) {
        a2c[key] = b2c[value]!!
      }
      return a2c
    }
  }

  /**
   * Initialised after the init block, which does not use it. adviseScope fills it and
   * computeAnswers reads related files from it.
   */
  private val myExecutionPlan = ClangdIndexerExecutionPlan()
}
