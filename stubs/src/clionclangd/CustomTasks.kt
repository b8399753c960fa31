// Part of the stand-in for the maker's clion-clangd (stubs/clion-clangd): an indexer's custom tasks batches. Tasks are
// added to a batch, and its flush runs them: each request's clang-tidy or clazy checks run with Debian's tools
// (TidyRunner) on its file from disk, with the compile command of its translation unit from the compilation database the
// IDE sent (`clion/setCDB`); as clangd does, a file the database does not list (a header) takes the command of the listed
// file whose path shares the longest prefix with it, the file swapped in. The diagnostics go back as that request's
// `clion/customTaskResult`. While a batch runs, indexing events (started, progress per file, finished) report it. A
// flush fails when the server holds no such batch or the IDE sent no compile commands; the IDE then drops the batch. The
// `cancel` indexer command cancels the tasks of its files. Debian's clang-tidy has none of the IDE's own checks, so
// turning them off changes nothing; the data flow analysis is the IDE's own and no package does it: its tasks answer no
// tuples.
package clionclangd

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCustomTaskResultParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCustomTaskResultParams.Kind
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFlushCustomTasksParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingEventParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRequestParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClient
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class CustomTasks(private val client: () -> ClangClient, private val unknownFlags: Set<String>) {
  private class Task(val kind: Kind, val request: ClionRequestParams, val tidy: ClionClangTidyConfigParams? = null,
                     val clazy: CLionClazyConfigParams? = null)

  private val lastBatch = AtomicInteger()
  private val batches = ConcurrentHashMap<Int, MutableList<Task>>()
  /** The compilation database, by file URI. */
  private val commands = ConcurrentHashMap<String, ClionCompileCommandParams>()
  /** The paths whose tasks are cancelled. */
  private val canceled: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val runner = Executors.newSingleThreadExecutor { Thread(it, "custom tasks").apply { isDaemon = true } }

  fun setCDB(params: ClionSetCDBParams) = params.commands.forEach { commands[it.uri] = it }

  fun newBatch(): CompletableFuture<Int> = CompletableFuture.completedFuture(lastBatch.incrementAndGet().also {
    batches[it] = Collections.synchronizedList(ArrayList())
  })

  fun addDfa(batchId: Int, requests: List<ClionRequestParams>) = add(batchId, requests.map { Task(Kind.Dfa, it) })

  fun addClangTidy(batchId: Int, requests: List<ClionRequestParams>, config: String, preferClangTidyFiles: Boolean) =
    add(batchId, requests.map { Task(Kind.ClangTidy, it, tidy = ClionClangTidyConfigParams(null, config, preferClangTidyFiles)) })

  fun addClazy(batchId: Int, requests: List<ClionRequestParams>, config: CLionClazyConfigParams) =
    add(batchId, requests.map { Task(Kind.Clazy, it, clazy = config) })

  private fun add(batchId: Int, tasks: List<Task>): CompletableFuture<Any> =
    batches[batchId]?.let { it.addAll(tasks); CompletableFuture.completedFuture(true) } ?: failed("no batch $batchId")

  fun flush(params: ClionFlushCustomTasksParams): CompletableFuture<Any> {
    val tasks = (if (params.drop) batches.remove(params.batchId) else batches[params.batchId]) ?: return failed("no batch ${params.batchId}")
    if (params.drop) {
      System.err.println("clion-clangd: batch ${params.batchId} dropped")
      return CompletableFuture.completedFuture(true)
    }
    if (tasks.isNotEmpty() && commands.isEmpty()) {
      System.err.println("clion-clangd: batch ${params.batchId} failed: no compile commands")
      return failed("no compile commands")
    }
    batches.remove(params.batchId)
    for (task in tasks) canceled.remove(path(task.request.targetUri).toString())
    runner.execute { run(params.batchId, tasks) }
    return CompletableFuture.completedFuture(true)
  }

  fun command(params: ClionIndexerCommandParams): CompletableFuture<Boolean> {
    when (params.command) {
      "cancel" -> canceled.addAll(params.argument.lines())
      "cancelAll" -> batches.clear()
    }
    System.err.println("clion-clangd: indexer command ${params.command} ${params.argument.lines().joinToString()}")
    return CompletableFuture.completedFuture(true)
  }

  private fun run(batchId: Int, tasks: List<Task>) {
    System.err.println("clion-clangd: batch $batchId: ${tasks.size} task(s)")
    client().clionIndexingEvent(ClionIndexingEventParams(ClionIndexingEventParams.Kind.Started, ClangdIndexingTaskId.indexing))
    tasks.forEachIndexed { i, task ->
      val path = path(task.request.targetUri)
      val result = if (path.toString() in canceled) ClionCustomTaskResultParams(task.request.id, task.kind, task.request.targetUri, error = "canceled")
      else {
        val command = command(task.request.entryUri)
        val diagnostics = if (task.kind == Kind.Dfa) null
        else TidyRunner.runAsync(path, Files.readString(path), command.workingDir, command.commandLine.filter { it !in unknownFlags },
                                 task.tidy, task.clazy).get()
        System.err.println("clion-clangd: ${task.kind} of $path: ${diagnostics?.size ?: 0} diagnostic(s)")
        ClionCustomTaskResultParams(task.request.id, task.kind, task.request.targetUri, diagnostics)
      }
      client().clionCustomTaskResult(result)
      client().clionIndexingEvent(ClionIndexingEventParams(ClionIndexingEventParams.Kind.Progress, percentage = (i + 1) * 100 / tasks.size,
                                                           message = path.fileName.toString()))
    }
    client().clionIndexingEvent(ClionIndexingEventParams(ClionIndexingEventParams.Kind.Finished, deletedPaths = emptyList(), symbolsDir = ""))
  }

  /** The file's compile command, or that of the listed file nearest to it by path with the file in its place. */
  private fun command(uri: String): ClionCompileCommandParams = commands[uri] ?: run {
    val file = path(uri).toString()
    val nearest = commands.values.maxBy { path(it.uri).toString().commonPrefixWith(file).length }
    val listed = path(nearest.uri).toString()
    nearest.copy(uri = uri, entryUri = uri, commandLine = nearest.commandLine.map { if (it == listed) file else it })
  }

  private fun failed(message: String): CompletableFuture<Any> =
    CompletableFuture.failedFuture(ResponseErrorException(ResponseError(ResponseErrorCode.RequestFailed, message, null)))

  private fun path(uri: String): Path = Path.of(URI.create(uri))
}
