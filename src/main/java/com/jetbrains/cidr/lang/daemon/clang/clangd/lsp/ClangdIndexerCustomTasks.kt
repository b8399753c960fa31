/*
 * Gathers an indexer batch's data flow, clang-tidy and clazy parameters, each as a function of a
 * batch id, together with the custom requests their results complete. The Impl joins the request
 * futures into masterFuture and cancels through the indexer context's ClangCustomRequests. The
 * optimize extensions merge tasks of one kind whose configurations are equal, so each
 * configuration is sent once with all its requests.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRequestParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunBuildDfaParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClangTidyParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClazyParams
import java.util.concurrent.CompletableFuture
import java.util.function.Function

/** The custom tasks of one batch on an indexer clangd: their parameters for a batch id, and the requests they answer. */
interface ClangdIndexerCustomTasks {
  val indexer: ClangdIndexerService

  /** The translation units the tasks parse. */
  val entryUris: Set<String>

  /** Done when every request has its result. */
  val masterFuture: CompletableFuture<Void>

  fun getAllDfaParams(batchId: Int): List<ClionRunBuildDfaParams>
  fun getAllClangTidyParams(batchId: Int): List<ClionRunClangTidyParams>
  fun getAllClazyParams(batchId: Int): List<ClionRunClazyParams>

  /** No result is awaited any more. */
  fun cancel()
}

class ClangdIndexerCustomTasksImpl(
  override val indexer: ClangdIndexerService,
  private val requests: List<CustomRequest<*>>,
  private val dfa: Function<Int, List<ClionRunBuildDfaParams>>,
  private val clangTidy: Function<Int, List<ClionRunClangTidyParams>>,
  private val clazy: Function<Int, List<ClionRunClazyParams>>,
) : ClangdIndexerCustomTasks {
  /**
   * Recomputed on every read by evaluating all three functions with batch id 0; the LinkedHashSet
   * drops repeated entry URIs while keeping first-seen order.
   */
  override val entryUris: Set<String>
    get() = (dfa.apply(0).flatMap { it.requests } + clangTidy.apply(0).flatMap { it.requests } + clazy.apply(0).flatMap { it.requests })
      .mapTo(LinkedHashSet()) { it.entryUri }

  /**
   * Built once; allOf completes exceptionally if any request fails or is cancelled, and is already
   * complete when there are no requests.
   */
  override val masterFuture: CompletableFuture<Void> = CompletableFuture.allOf(*requests.map { it.result }.toTypedArray())

  override fun getAllDfaParams(batchId: Int): List<ClionRunBuildDfaParams> = dfa.apply(batchId)
  override fun getAllClangTidyParams(batchId: Int): List<ClionRunClangTidyParams> = clangTidy.apply(batchId)
  override fun getAllClazyParams(batchId: Int): List<ClionRunClazyParams> = clazy.apply(batchId)

  override fun cancel() {
    // Each request leaves the pending map and its future is cancelled, so masterFuture then
    // completes exceptionally.
    for (request in requests) indexer.context.customRequests.cancel(request)
  }

  override fun toString(): String =
    "${requests.size} request(s): dfa ${getAllDfaParams(0)}, clang-tidy ${getAllClangTidyParams(0)}, clazy ${getAllClazyParams(0)}"
}

/** The tasks of one kind, those with the same configuration joined into one. */
private fun <P> List<Function<Int, P>>.optimize(config: (P) -> Any, requests: (P) -> List<ClionRequestParams>,
                                                join: (P, List<ClionRequestParams>) -> P): Function<Int, List<P>> {
  // Copies the receiver, so later changes to the mutable list do not change these tasks.
  val tasks = toList()
  // Example: tasks A and B with config X and C with config Y give two params, A carrying A's and
  // B's requests, then C; other fields come from the group's first task.
  return Function { batchId ->
    tasks.map { it.apply(batchId) }.groupBy(config).values.map { same -> join(same[0], same.flatMap(requests)) }
  }
}

fun MutableList<Function<Int, ClionRunBuildDfaParams>>.optimizeDfa(): Function<Int, List<ClionRunBuildDfaParams>> =
  optimize({ it.config }, { it.requests }) { p, r -> p.copy(requests = r) }

/**
 * clang-tidy tasks merge only when config, disableCLionChecks and preferClangTidyFiles all match.
 */
fun MutableList<Function<Int, ClionRunClangTidyParams>>.optimizeClangTidy(): Function<Int, List<ClionRunClangTidyParams>> =
  optimize({ Triple(it.config, it.disableCLionChecks, it.preferClangTidyFiles) }, { it.requests }) { p, r -> p.copy(requests = r) }

fun MutableList<Function<Int, ClionRunClazyParams>>.optimizeClazy(): Function<Int, List<ClionRunClazyParams>> =
  optimize({ it.config }, { it.requests }) { p, r -> p.copy(requests = r) }
