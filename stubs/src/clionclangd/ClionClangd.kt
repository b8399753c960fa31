// Stand-in for the maker's clion-clangd binary: a JSON-RPC server on standard input and output that speaks the
// product's ClangServer protocol and hands the work to Debian's clangd, run as its child over LSP. A parse request
// (`clion/reparse`) gives clangd the file's compile command (as a compilation database change) and its text; clangd's
// diagnostics, with their notes and fix-its, go back as the parse result of that version (`clion/parseResult`).
// Range and on-type formatting are clangd's. clangd's preamble log lines become preamble telemetry events.
// A parse's clang-tidy and clazy configurations go to Debian's clang-tidy and clazy-standalone (TidyRunner.kt); their
// diagnostics join clangd's. An indexer's custom tasks batches run them too (CustomTasks.kt), with the compilation
// database batches.
// The preprocessed report of a file is clang's (PreprocessedReport.kt). When clangd dies, this server ends with its exit
// code (128 + the signal, for one killed by a signal), as if it had crashed itself; its crash stack dump goes to the
// IDE as the maker's clangd gives one (StackDump.kt).
// The indexer's other analyses (index, include graph, module mappings, pause and resume) are not in Debian's clangd:
// they are acknowledged and do nothing.
package clionclangd

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContextImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFlushCustomTasksParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerStartParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionParseResultParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPreprocessedReportParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunBuildDfaParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClangTidyParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionRunClazyParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClient
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/** lsp4j's own log, kept to its errors (a closed stream at the end is no error). */
private val LSP4J_LOG = java.util.logging.Logger.getLogger("org.eclipse.lsp4j").apply { level = java.util.logging.Level.SEVERE }

fun main() {
  LSP4J_LOG.fine("clion-clangd starting")
  val server = ClionClangdServer()
  val launcher = Launcher.createLauncher(server, ClangClient::class.java, System.`in`, System.out)
  server.client = launcher.remoteProxy
  launcher.startListening().get()
  server.stopClangd()
  exitProcess(0)
}

/** What this server asks of Debian's clangd. */
interface Clangd {
  @JsonRequest("initialize") fun initialize(params: JsonObject): CompletableFuture<JsonObject>
  @JsonNotification("initialized") fun initialized(params: JsonObject)
  @JsonNotification("textDocument/didOpen") fun didOpen(params: DidOpenTextDocumentParams)
  @JsonNotification("textDocument/didChange") fun didChange(params: DidChangeTextDocumentParams)
  @JsonNotification("workspace/didChangeConfiguration") fun didChangeConfiguration(params: JsonObject)
  @JsonRequest("textDocument/rangeFormatting") fun rangeFormatting(params: DocumentRangeFormattingParams): CompletableFuture<MutableList<TextEdit>?>
  @JsonRequest("textDocument/onTypeFormatting") fun onTypeFormatting(params: DocumentOnTypeFormattingParams): CompletableFuture<MutableList<TextEdit>?>
  @JsonRequest("shutdown") fun shutdown(): CompletableFuture<Any?>
  @JsonNotification("exit") fun exit()
}

class ClionClangdServer : ClangServer {
  lateinit var client: ClangClient
  private lateinit var clangd: Clangd
  private var clangdProcess: Process? = null
  @Volatile private var exiting = false
  private val gson = MessageJsonHandler(emptyMap()).gson

  /** The files the IDE opened, by path: their text. */
  private val documents = ConcurrentHashMap<Path, String>()
  /** The files open in clangd, by path: the text and version clangd has. */
  private val clangdDocuments = ConcurrentHashMap<Path, Pair<String, Int>>()
  /** The parses waiting for clangd's diagnostics, by path: clangd's version and the IDE's document of the parse. */
  private val pendingParses = ConcurrentHashMap<Path, Pair<Int, VersionedTextDocumentIdentifier>>()
  private val commands = ConcurrentHashMap<Path, List<String>>()
  /** The clang-tidy and clazy runs of the parses waiting for clangd's diagnostics, by path. */
  private val checkRuns = ConcurrentHashMap<Path, CompletableFuture<List<ClionDiagnostic>>>()
  /** clangd's latest diagnostics of each file, by path: clangd's version they are of, and the diagnostics. */
  private val published = ConcurrentHashMap<Path, Pair<Int, List<ClionDiagnostic>>>()
  private val workingDirs = ConcurrentHashMap<Path, String>()
  /** clangd's last diagnostics of each file, for its preprocessed report. */
  private val lastDiagnostics = ConcurrentHashMap<Path, List<ClionDiagnostic>>()
  private val stackDump = StackDump()

  override fun getRemoteEndpoint(): Endpoint = throw UnsupportedOperationException()

  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
    val executable = System.getenv("CLION_CLANGD_DELEGATE") ?: "clangd"
    val process = ProcessBuilder(executable, "--log=info", "--background-index=false", "--clang-tidy=false", "--pch-storage=memory")
      .start()
    clangdProcess = process
    System.err.println("clion-clangd: clangd pid ${process.pid()}")
    System.err.println("clion-clangd: started $executable")
    Thread({ runCatching { process.errorStream.bufferedReader().forEachLine(::onClangdLog) } }, "clangd stderr").apply { isDaemon = true }.start()
    process.onExit().thenRun {
      if (!exiting) {
        System.err.println("clion-clangd: clangd has ended with ${process.exitValue()}")
        exitProcess(process.exitValue())
      }
    }
    val launcher = Launcher.createLauncher(ClangdListener(), Clangd::class.java, process.inputStream, process.outputStream)
    clangd = launcher.remoteProxy
    launcher.startListening()

    val root = params.workspaceFolders?.firstOrNull()?.uri
    val init = JsonParser.parseString("""
      {"processId": ${ProcessHandle.current().pid()}, "rootUri": ${if (root != null) "\"$root\"" else "null"},
       "capabilities": {"textDocument": {"publishDiagnostics": {"relatedInformation": true, "codeActionsInline": true, "versionSupport": true}}},
       "initializationOptions": {"fallbackFlags": []}}
    """).asJsonObject
    return clangd.initialize(init).thenApply { answer ->
      clangd.initialized(JsonObject())
      val capabilities = ServerCapabilities().apply {
        setTextDocumentSync(TextDocumentSyncKind.Full)
        setDocumentRangeFormattingProvider(true)
        documentOnTypeFormattingProvider = DocumentOnTypeFormattingOptions("\n")
        experimental = JsonObject().apply { addProperty("clionDaemon", ClangDaemonContextImpl.CLION_DAEMON_VERSION) }
      }
      val version = answer.getAsJsonObject("serverInfo")?.get("version")?.asString ?: "unknown"
      InitializeResult(capabilities, ServerInfo("clion-clangd", "stand-in over $version"))
    }
  }

  override fun shutdown(): CompletableFuture<Any> = clangd.shutdown().thenApply { it ?: Unit }

  override fun exit() {
    stopClangd()
    exitProcess(0)
  }

  fun stopClangd() {
    exiting = true
    clangdProcess?.destroy()
  }

  override fun clionModeOn(params: ClionModeParams): CompletableFuture<Any> = CompletableFuture.completedFuture(true)
  override fun clionSetIndexerOpts(params: ClionIndexerParams): CompletableFuture<Boolean> = CompletableFuture.completedFuture(true)
  override fun clionIndexerStart(params: ClionIndexerStartParams): CompletableFuture<Any> = CompletableFuture.completedFuture(true)
  override fun clionIndexerCommand(params: ClionIndexerCommandParams): CompletableFuture<Boolean> = customTasks.command(params)
  override fun clionModuleMappingsChanged(params: CLionModuleMappingParams) {}
  override fun clionReloadIndex(params: ClionReloadIndexParams) {}
  override fun clionReloadGraph(graph: TextDocumentIdentifier) {}
  override fun clionMemoryUsage(): CompletableFuture<ClangMemoryUsageInfo> = CompletableFuture.supplyAsync { memoryUsage(clangdProcess!!) }
  override fun clionSetCDB(params: ClionSetCDBParams) = customTasks.setCDB(params)

  /** An indexer's custom tasks (CustomTasks.kt). */
  private val customTasks = CustomTasks({ client }, UNKNOWN_TO_CLANGD)
  override fun clionRequestServerState(): CompletableFuture<String> =
    CompletableFuture.completedFuture("${documents.size} open file(s), ${commands.size} compile command(s)")
  override fun clionNewCustomTasksBatch(): CompletableFuture<Int> = customTasks.newBatch()
  override fun clionAddBuildDfaTasks(params: ClionRunBuildDfaParams) = customTasks.addDfa(params.batchId, params.requests)
  override fun clionAddClangTidyTasks(params: ClionRunClangTidyParams) =
    customTasks.addClangTidy(params.batchId, params.requests, params.config, params.preferClangTidyFiles)
  override fun clionAddClazyTasks(params: ClionRunClazyParams) = customTasks.addClazy(params.batchId, params.requests, params.config)
  override fun clionFlushCustomTasksBatch(params: ClionFlushCustomTasksParams) = customTasks.flush(params)

  override fun clionReparse(params: ClionReparseTextDocumentParams) {
    val path = path(params.textDocument.uri)
    val command = params.compilationCommand
    val commandLine = command.commandLine.filter { it !in UNKNOWN_TO_CLANGD }
    val commandChanged = commandLine.isNotEmpty() && commands[path] != commandLine
    if (commandChanged) {
      commands[path] = commandLine
      val workingDir = command.workingDir.ifEmpty { path.parent.toString() }
      workingDirs[path] = workingDir
      val change = JsonObject().apply {
        add(path.toString(), JsonObject().apply {
          addProperty("workingDirectory", workingDir)
          add("compilationCommand", JsonArray().apply { commandLine.forEach { add(it) } })
        })
      }
      clangd.didChangeConfiguration(JsonObject().apply { add("settings", JsonObject().apply { add("compilationDatabaseChanges", change) }) })
    }
    val text = documents[path] ?: Files.readString(path)
    val checks = TidyRunner.runAsync(path, text, command.workingDir, commandLine, params.clangTidyOptions, params.clazyOptions)
    val last = published[path]
    if (!commandChanged && last != null && clangdDocuments[path] == text to last.first) {
      // clangd has parsed this text with this command and would not parse it again (under other checks, say): its
      // diagnostics stand
      checks.thenAccept { client.clionParseResult(ClionParseResultParams(params.textDocument, last.second + it)) }
      return
    }
    checkRuns[path] = checks
    val version = sync(path, force = true)
    pendingParses[path] = version to params.textDocument
  }

  override fun clionPreprocessedReport(params: ClionPreprocessedReportParams): CompletableFuture<ClangPreprocessedReport> {
    val path = path(params.textDocument.uri)
    return CompletableFuture.supplyAsync { PreprocessedReport.make(path, workingDirs[path], commands[path], lastDiagnostics[path], params.collectMacros) }
  }

  override fun clionRangeFormatting(params: CLionDocumentRangeFormattingParams): CompletableFuture<List<TextEdit>> {
    sync(path(params.textDocument.uri), force = false)
    return clangd.rangeFormatting(DocumentRangeFormattingParams(params.textDocument, params.options, params.range)).thenApply { it.orEmpty() }
  }

  private val textDocuments = object : TextDocumentService {
    override fun didOpen(params: DidOpenTextDocumentParams) {
      documents[path(params.textDocument.uri)] = params.textDocument.text
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
      val path = path(params.textDocument.uri)
      val text = params.contentChanges.singleOrNull { it.range == null }?.text ?: return
      if (documents.containsKey(path)) {
        documents[path] = text
      }
      else {
        // a file the IDE does not open but clangd reads, such as the injected macros file
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
      }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
      documents.remove(path(params.textDocument.uri))
    }

    override fun didSave(params: DidSaveTextDocumentParams) {}

    override fun onTypeFormatting(params: DocumentOnTypeFormattingParams): CompletableFuture<MutableList<out TextEdit>> {
      sync(path(params.textDocument.uri), force = false)
      return clangd.onTypeFormatting(params).thenApply { it ?: ArrayList() }
    }
  }

  override fun getTextDocumentService(): TextDocumentService = textDocuments

  override fun getWorkspaceService(): WorkspaceService = object : WorkspaceService {
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
  }

  /** Gives clangd the file's text, if it has another one or [force] asks for a new parse; returns clangd's version of it. */
  @Synchronized
  private fun sync(path: Path, force: Boolean): Int {
    val text = documents[path] ?: Files.readString(path)
    val current = clangdDocuments[path]
    if (current != null && current.first == text && !force) return current.second
    val uri = path.toUri().toString()
    val version = (current?.second ?: 0) + 1
    clangdDocuments[path] = text to version
    if (current == null) {
      clangd.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, if (path.toString().endsWith(".c")) "c" else "cpp", version, text)))
    }
    else {
      clangd.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version),
                                                   listOf(org.eclipse.lsp4j.TextDocumentContentChangeEvent(text))))
    }
    return version
  }

  private fun onClangdLog(line: String) {
    if (stackDump.accept(line)) return
    PREAMBLE_BUILT.find(line)?.let { match ->
      client.telemetryEvent(JsonObject().apply {
        addProperty("event", "preambleParsed")
        addProperty("targetFile", match.groupValues[1])
      })
    }
    if (line.startsWith("E[")) System.err.println("clangd: $line")
  }

  /** What clangd sends: the diagnostics of a parse go to the IDE as its result. */
  inner class ClangdListener {
    @JsonNotification("textDocument/publishDiagnostics")
    fun publishDiagnostics(params: JsonObject) {
      val path = path(params["uri"].asString)
      val version = params["version"]?.takeIf { !it.isJsonNull }?.asInt
      val diagnostics = params.getAsJsonArray("diagnostics").map { toClionDiagnostic(it.asJsonObject) }
      if (version != null) published[path] = version to diagnostics
      val pending = pendingParses[path] ?: return
      if (version != null && version != pending.first) return
      pendingParses.remove(path, pending)
      lastDiagnostics[path] = diagnostics
      val checks = checkRuns.remove(path) ?: CompletableFuture.completedFuture(emptyList())
      checks.thenAccept { client.clionParseResult(ClionParseResultParams(pending.second, diagnostics + it)) }
    }

    @JsonNotification("window/logMessage") fun logMessage(params: JsonObject) {}
    @JsonNotification("window/showMessage") fun showMessage(params: JsonObject) {}
    @JsonNotification("textDocument/clangd.fileStatus") fun fileStatus(params: JsonObject) {}
    @JsonNotification("\$/progress") fun progress(params: JsonObject) {}
    @JsonRequest("window/workDoneProgress/create") fun createProgress(params: JsonObject): CompletableFuture<Any?> = CompletableFuture.completedFuture(null)
  }

  private fun toClionDiagnostic(json: JsonObject): ClionDiagnostic {
    val notes = json.getAsJsonArray("relatedInformation")?.map { info ->
      val location = info.asJsonObject.getAsJsonObject("location")
      val start = gson.fromJson(location["range"], Range::class.java).start
      "${path(location["uri"].asString)}:${start.line + 1}:${start.character + 1}: note: ${info.asJsonObject["message"].asString}"
    }
    val fixes = json.getAsJsonArray("codeActions")?.map { gson.fromJson(it, CodeAction::class.java) }
    return ClionDiagnostic(gson.fromJson(json["range"], Range::class.java), json["severity"]?.asInt ?: 1,
                           json["code"]?.asString, json["message"].asString, notes, fixes, null)
  }

  private fun path(uri: String): Path = Path.of(URI.create(uri))

  companion object {
    /** The IDE's driver switches that Debian's clang 14 does not know. */
    private val UNKNOWN_TO_CLANGD = setOf("-ccc-no-implicit-pch-or-pth", "-fno-define-target-os-macros")
    private val PREAMBLE_BUILT = Regex("Built preamble of size \\d+ for file (\\S+)")
  }
}
