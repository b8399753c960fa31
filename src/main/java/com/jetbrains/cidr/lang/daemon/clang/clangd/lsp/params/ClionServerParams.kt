package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

import kotlinx.serialization.Serializable
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionItemKindCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities

/** The `initialize` parameters, and whether clangd leaves C++ names unmangled. */
class CLionInitializeParams(val disableMangler: Boolean) : InitializeParams()

/** Completion capabilities, and whether clangd may edit near the cursor when it completes. */
class CLionCompletionCapabilities(kinds: CompletionItemKindCapabilities) : CompletionCapabilities(kinds) {
  /**
   * Boxed and null by default, so leaving it unset is distinct from setting it to false.
   */
  var editsNearCursor: Boolean? = null
}

/** Window capabilities of an indexer client: it creates the progress of indexing itself. */
class IndexerWindowClientCapabilities : WindowClientCapabilities() {
  /**
   * Null by default, like editsNearCursor, so leaving it unset is distinct from false.
   */
  var implicitWorkDoneProgressCreate: Boolean? = null
}

/** The `initialize` options: where clangd keeps the C++20 modules it builds. */
data class ClionInitializationOptions(val modulesPath: String)

/** Turns the editor mode of clangd on. */
data class ClionModeParams(val modulesPath: String, val enabled: Boolean)

/** How an indexer clangd indexes. */
data class ClionIndexerParams(
  val modulesPath: String,
  val skipBodies: Boolean,
  val skipImplicitInstantiations: Boolean,
  val modulesCacheMb: Int,
  val threads: Int,
  val restrictUpdatingThreads: Boolean,
  val showDebugMessages: Boolean,
  val useModules: Boolean,
)

/** Starts an indexer clangd; a stateful one keeps its index between sessions. */
data class ClionIndexerStartParams(val stateful: Boolean)

/** A command to an indexer clangd (pause, resume, cancel) and its argument. */
data class ClionIndexerCommandParams(val command: String, val argument: String)

/** The C++20 module mapping: module name to the file that declares it. */
data class CLionModuleMappingParams(val mappings: Map<String, String>)

/** Loads an index file, dropping the symbols of the deleted files. */
data class ClionReloadIndexParams(val deletedFiles: List<String>, val index: TextDocumentIdentifier)

/** One batch of the project's compilation database. */
@Serializable
data class ClionSetCDBParams(val commands: List<ClionCompileCommandParams>, val lastBatch: Boolean)

/** Whether clangd reports diagnostics of a parse: always, never, or when the parse is not superseded by a newer one. */
enum class ClionWantDiagnostics(val value: String) {
  /**
   * Each constant carries the string clangd receives; ClionReparseTextDocumentParams sends this
   * value, not the constant's name.
   */
  Yes("yes"), No("no"), Auto("auto");

  companion object {
    @JvmStatic
    fun fromValue(value: String?): ClionWantDiagnostics? = entries.firstOrNull { it.value == value }
  }
}

/** Asks clangd to parse a file of a version with a compile command and the configurations of the analyses. */
class ClionReparseTextDocumentParams(
  val textDocument: VersionedTextDocumentIdentifier,
  val compilationCommand: ClionCompileCommandParams,
  val clangTidyOptions: ClionClangTidyConfigParams?,
  val unusedIncludesInspectionMode: UnusedIncludesInspectionMode?,
  val clazyOptions: CLionClazyConfigParams?,
  wantDiagnostics: ClionWantDiagnostics,
  val DFAOptions: ClionClangDFAConfigParams?,
  val preambleVersion: Int,
) {
  /**
   * Kept as the string value, so the serialized field is "yes", "no" or "auto" rather than the
   * enum's name.
   */
  val wantDiagnostics: String = wantDiagnostics.value
}

/** A change of a file's text, whether the new text is the saved one, and the version it makes. */
class ClionDidChangeTextDocumentParams(
  textDocument: VersionedTextDocumentIdentifier,
  changes: List<TextDocumentContentChangeEvent>,
  val saved: Boolean,
  val contentVersion: Int,
) : DidChangeTextDocumentParams(textDocument, changes)

/** Formats a range of a file with clang-format's style for it. */
class CLionDocumentRangeFormattingParams(textDocument: TextDocumentIdentifier, options: FormattingOptions, range: Range) :
  DocumentRangeFormattingParams(textDocument, options, range)

/** The diagnostics of a file's parse of a version. */
data class ClionParseResultParams(val textDocument: VersionedTextDocumentIdentifier, val diagnostics: List<ClionDiagnostic>)

/** The state of an indexer clangd. */
enum class IndexerState { Idle, Indexing, Paused }

/**
 * An event of an indexer clangd's indexing: a task started, its progress (percentage and text), the index finished (the
 * paths whose symbols were deleted, and where the symbols are), indexing canceled, a message, or a new indexer state.
 */
data class ClionIndexingEventParams(
  val kind: Kind,
  val taskId: com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId? = null,
  val percentage: Int = 0,
  val message: String? = null,
  val deletedPaths: List<String>? = null,
  val symbolsDir: String? = null,
  val state: IndexerState? = null,
) {
  /**
   * Says which fields to read: percentage and message for Progress, deletedPaths and symbolsDir
   * for Finished, and state for State.
   */
  enum class Kind { Started, Progress, Finished, Canceled, Message, State }
}
