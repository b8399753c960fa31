/*
 * Batches per-file clangd custom requests for DFA, clang-tidy and clazy runs and assembles them
 * into one ClangdIndexerCustomTasks. Each add method creates one CustomRequest per file and
 * records a Function that builds that batch's run parameters once it is given an Int id. It then
 * returns a map from each file to its request's result future. create() hands the accumulated
 * requests and the optimized parameter builders to ClangdIndexerCustomTasksImpl, so every add call
 * must happen before create() for its work to be included.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRequestParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunBuildDfaParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClangTidyParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClazyParams
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.util.waitCancelAware
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.function.Function
import java.util.stream.Stream

class ClangdIndexerCustomTasksBuilder(val indexer: ClangdIndexerService) {
  /**
   * Holds requests of every kind in the order they were added; for example, DFA for two files
   * followed by clang-tidy for one file gives three entries here.
   */
  private val allRequests = mutableListOf<CustomRequest<*>>()

  /**
   * One builder is added per add call, not per file, so a call with three files adds one Function
   * covering all three requests.
   */
  private val allDfaParams = mutableListOf<Function<Int, ClionRunBuildDfaParams>>()
  private val allClangTidyParams = mutableListOf<Function<Int, ClionRunClangTidyParams>>()
  private val allClazyParams = mutableListOf<Function<Int, ClionRunClazyParams>>()

  fun addDfaInput(dfaConfigParams: ClionClangDFAConfigParams,
                  files: List<VirtualFile>): Map<VirtualFile, CompletableFuture<Stream<DFARawTuple>>> {
    val paramsAndRequests = createDfaInputParams(files, dfaConfigParams)
    allDfaParams.add(paramsAndRequests.first)
    allRequests.addAll(paramsAndRequests.second)

    val result = mutableMapOf<VirtualFile, CompletableFuture<Stream<DFARawTuple>>>()
    // zip pairs files with requests by position, and this is sound because createRequests maps the
    // files in order. If a file appears twice, the later future replaces the earlier one in the
    // map, but both requests stay in allRequests. An empty list yields an empty map, yet a builder
    // is still recorded.
    ContainerUtil.zip(files, paramsAndRequests.second).forEach {
      result[it.first] = it.second.result
    }

    return result
  }

  fun addClangTidy(config: String,
                   disableCLionChecks: Boolean,
                   preferClangTidyFiles: Boolean,
                   files: List<VirtualFile>): Map<VirtualFile, CompletableFuture<java.util.function.Supplier<List<ClangTidyDiagnostic>>>> {
    val paramsAndRequests = createClangTidyParams(files, config,
                                                  disableCLionChecks,
                                                  preferClangTidyFiles)
    // The builder is stored in allClangTidyParams so that optimizeClangTidy sees it when create()
    // runs.
    allClangTidyParams.add(paramsAndRequests.first)
    allRequests.addAll(paramsAndRequests.second)

    val result = mutableMapOf<VirtualFile, CompletableFuture<java.util.function.Supplier<List<ClangTidyDiagnostic>>>>()
    // Both this loop and the identical ones in the other add methods rely on createRequests
    // keeping the input order of files.
    ContainerUtil.zip(files, paramsAndRequests.second).forEach {
      result[it.first] = it.second.result
    }

    return result
  }

  fun addClazy(config: CLionClazyConfigParams,
               files: List<VirtualFile>): Map<VirtualFile, CompletableFuture<java.util.function.Supplier<List<ClangDiagnostic>>>> {
    val paramsAndRequests = createClazyParams(files, config)
    allClazyParams.add(paramsAndRequests.first)
    allRequests.addAll(paramsAndRequests.second)

    val result = mutableMapOf<VirtualFile, CompletableFuture<java.util.function.Supplier<List<ClangDiagnostic>>>>()
    ContainerUtil.zip(files, paramsAndRequests.second).forEach {
      result[it.first] = it.second.result
    }

    return result
  }

  /**
   * Each call builds a new tasks object from the lists as they stand, and the lists are not
   * cleared afterwards, so a second call includes everything added before it.
   */
  fun create(): ClangdIndexerCustomTasks = ClangdIndexerCustomTasksImpl(indexer,
                                                                        allRequests,
                                                                        allDfaParams.optimizeDfa(),
                                                                        allClangTidyParams.optimizeClangTidy(),
                                                                        allClazyParams.optimizeClazy())


  private fun createDfaInputParams(files: List<VirtualFile>,
                                   dfaConfigParams: ClionClangDFAConfigParams): Pair<Function<Int, ClionRunBuildDfaParams>, List<CustomRequest<Stream<DFARawTuple>>>> {
    val requests = createRequests<Stream<DFARawTuple>>(files)
    // The lambda captures requests, and the ClionRequestParams list is rebuilt each time the
    // Function is applied, using whatever id the caller supplies.
    val function = Function { id: Int ->
      ClionRunBuildDfaParams(id,
                             requests.map { it.second },
                             dfaConfigParams)
    }
    return Pair.create(function, requests.map { it.first })
  }

  private fun createClangTidyParams(files: List<VirtualFile>, clangTidyConfig: String,
                                    disableCLionChecks: Boolean, preferClangTidyFiles: Boolean)
    : Pair<Function<Int, ClionRunClangTidyParams>, List<CustomRequest<java.util.function.Supplier<List<ClangTidyDiagnostic>>>>> {
    val requests = createRequests<java.util.function.Supplier<List<ClangTidyDiagnostic>>>(files)
    val function = Function { id: Int ->
      ClionRunClangTidyParams(id,
                              requests.map { it.second },
                              clangTidyConfig,
                              disableCLionChecks,
                              preferClangTidyFiles)
    }
    return Pair.create(function, requests.map { it.first })
  }

  private fun createClazyParams(files: List<VirtualFile>, clazyConfig: CLionClazyConfigParams)
    : Pair<Function<Int, ClionRunClazyParams>, List<CustomRequest<java.util.function.Supplier<List<ClangDiagnostic>>>>> {
    val requests = createRequests<java.util.function.Supplier<List<ClangDiagnostic>>>(files)
    val function = Function { id: Int ->
      ClionRunClazyParams(id,
                          requests.map { it.second },
                          clazyConfig)
    }
    return Pair.create(function, requests.map { it.first })
  }

  /**
   * Returns one entry per file, in order, pairing the new request with parameters that carry its
   * id, the file's URI and the entry URI clangd should compile it in.
   */
  private fun <T> createRequests(files: List<VirtualFile>): List<Pair<CustomRequest<T>, ClionRequestParams>> {
    val project = indexer.context.project
    val ideFacade = indexer.context.ideFacade
    val converter = indexer.urlConverter
    val customRequests = indexer.context.customRequests
    // A single interner is shared by all the compilation-command lookups of this call.
    val interner = OCWorkspaceInterner()

    return files.map { f ->
      val req = customRequests.newRequest<T>()
      val targetUri = converter.toUri(f)
      // Source files are their own entry, so entryUri stays equal to targetUri unless the lookup
      // below succeeds.
      var entryUri = targetUri
      // Non-source files are processed in the context of the entry file of their compilation command
      if (!ClangdBridge.isSourceFile(project, f)) {
        // This blocks the calling thread until the compilation command arrives. Only
        // ExecutionException is caught, so cancellation and any other exception propagate out of
        // createRequests and leave the builder's lists unchanged.
        val command = try {
          val context = Cpp20ModulesContext.DISABLED
          ideFacade.getCompilationCommandAsync(converter, project, f, "", context, interner).waitCancelAware("compilation command")
        }
        catch (ex: ExecutionException) {
          ClangUtils.LOG.error(ex)
          null
        }
        // When the lookup fails or returns null, the file keeps its own URI as the entry.
        command?.let { com -> entryUri = com.ccParams.entryUri }
      }
      Pair.create(req, ClionRequestParams(req.id, targetUri, entryUri))
    }
  }

  /**
   * This calls create(), so every toString builds a fresh tasks object, including running the
   * optimize steps.
   */
  override fun toString(): String = create().toString()
}
