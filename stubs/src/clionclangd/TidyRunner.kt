// Part of the stand-in for the maker's clion-clangd (stubs/clion-clangd): the clang-tidy and clazy checks that a parse
// request carries, handed to Debian's `clang-tidy` (with the request's configuration as `--config`) and
// `clazy-standalone` (with its `--checks`). Each runs on the file's text of the parse, given through a VFS overlay, with
// the file's compile command after `--`. What they export with `--export-fixes` (YAML) becomes diagnostics of the parse:
// range, message with the check's name, severity, the check's name as code, and the replacements as a fix.
package clionclangd

import com.google.gson.Gson
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object TidyRunner {
  /** Runs the checks of a parse of [path] with [text] on a pooled thread; gives their diagnostics (none if a tool fails). */
  fun runAsync(path: Path, text: String, workingDir: String, commandLine: List<String>,
               tidy: ClionClangTidyConfigParams?, clazy: CLionClazyConfigParams?): CompletableFuture<List<ClionDiagnostic>> =
    if (tidy == null && clazy == null) CompletableFuture.completedFuture(emptyList())
    else CompletableFuture.supplyAsync { run(path, text, workingDir.ifEmpty { path.parent.toString() }, commandLine, tidy, clazy) }
      .exceptionally { System.err.println("clion-clangd: checks of $path failed: $it"); emptyList() }

  private fun run(path: Path, text: String, workingDir: String, commandLine: List<String>,
                  tidy: ClionClangTidyConfigParams?, clazy: CLionClazyConfigParams?): List<ClionDiagnostic> {
    // each tool, and which of its diagnostics are its checks' (the compiler's own are clangd's to report)
    val tools = ArrayList<Pair<List<String>, (String) -> Boolean>>()
    if (tidy != null) {
      // the IDE's own checks, and the user's unless a .clang-tidy file above the file is to win (an empty --config)
      val userConfig = tidy.config?.let { if (tidy.preferClangTidyFiles && hasClangTidyFile(path)) "" else it }
      for (config in listOfNotNull(tidy.clionConfig, userConfig)) {
        tools += listOf("clang-tidy", "--quiet", "--config=$config") to { name: String -> !name.startsWith("clang-diagnostic-") }
      }
    }
    if (clazy != null) tools += listOf("clazy-standalone", "--checks=${clazy.checks}") to { name: String -> name.startsWith("clazy-") }
    val compilerArgs = commandLine.drop(1).takeWhile { it != "--" }
    val dir = Files.createTempDirectory("clion-clangd-checks")
    try {
      val source = Files.writeString(dir.resolve("source"), text)
      val overlay = Files.writeString(dir.resolve("overlay.yaml"), Gson().toJson(mapOf(
        "version" to 0, "use-external-names" to false,
        "roots" to listOf(mapOf("name" to path.parent.toString(), "type" to "directory", "contents" to listOf(
          mapOf("name" to path.fileName.toString(), "type" to "file", "external-contents" to source.toString())))))))
      return tools.withIndex().flatMap { (i, run) ->
        val (tool, isCheck) = run
        val fixes = dir.resolve("fixes$i.yaml")
        val process = ProcessBuilder(tool + listOf("--export-fixes=$fixes", "--vfsoverlay=$overlay", "$path", "--") + compilerArgs)
          .directory(File(workingDir)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly()
        if (Files.exists(fixes)) diagnostics(fixes, path, text.toByteArray(), isCheck) else emptyList()
      }
    }
    finally {
      dir.toFile().deleteRecursively()
    }
  }

  private fun hasClangTidyFile(path: Path): Boolean =
    generateSequence(path.parent) { it.parent }.any { Files.isRegularFile(it.resolve(".clang-tidy")) }

  /** The exported diagnostics of the checks ([isCheck] by name) in [path], whose text is [bytes]. */
  private fun diagnostics(fixes: Path, path: Path, bytes: ByteArray, isCheck: (String) -> Boolean): List<ClionDiagnostic> {
    val export = Files.newBufferedReader(fixes).use { Yaml().load<Map<String, Any?>>(it) } ?: return emptyList()
    return (export["Diagnostics"] as? List<*>).orEmpty().mapNotNull { item ->
      val diagnostic = item as Map<*, *>
      val name = diagnostic["DiagnosticName"].toString()
      val main = diagnostic["DiagnosticMessage"] as Map<*, *>
      if (!isCheck(name) || main["FilePath"] != path.toString()) return@mapNotNull null
      val message = main["Message"].toString()
      val offset = main["FileOffset"] as Int
      val replacements = (main["Replacements"] as? List<*>).orEmpty().map { Replacement(it as Map<*, *>, path, bytes) }
      val fixRange = replacements.firstOrNull { it.path == path && it.length > 0 && offset in it.offset..it.offset + it.length }
      val range = fixRange?.range ?: Range(position(bytes, offset), position(bytes, tokenEnd(bytes, offset)))
      val severity = when (diagnostic["Level"]) { "Error" -> 1; "Warning" -> 2; else -> 3 }
      ClionDiagnostic(range, severity, name, "$message [$name]", null, fix(message, replacements)?.let { listOf(it) }, null)
    }
  }

  /** The end of the token at [offset]: of a name or number, else of its one character. */
  private fun tokenEnd(bytes: ByteArray, offset: Int): Int {
    var end = offset
    while (end < bytes.size && bytes[end].toInt().toChar().let { it == '_' || it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }) {
      end++
    }
    return if (end == offset && offset < bytes.size && bytes[offset] != '\n'.code.toByte()) offset + 1 else end
  }

  /** The replacements as one fix, named as clangd names a fix-it: "change 'x' to 'y'", "remove 'x'", "insert 'y'". */
  private fun fix(message: String, replacements: List<Replacement>): CodeAction? {
    if (replacements.isEmpty()) return null
    val title = replacements.singleOrNull()?.let {
      when {
        it.removed.isNotEmpty() && it.text.isNotEmpty() -> "change '${it.removed}' to '${it.text}'"
        it.removed.isNotEmpty() -> "remove '${it.removed}'"
        else -> "insert '${it.text}'"
      }.replace('\n', ' ')
    } ?: message
    return CodeAction(title).apply {
      kind = CodeActionKind.QuickFix
      edit = WorkspaceEdit(replacements.groupBy({ it.path.toUri().toString() }, { TextEdit(it.range, it.text) }))
    }
  }

  private class Replacement(json: Map<*, *>, main: Path, mainBytes: ByteArray) {
    val path: Path = Path.of(json["FilePath"].toString())
    val offset = json["Offset"] as Int
    val length = json["Length"] as Int
    val text = json["ReplacementText"].toString()
    private val bytes = if (path == main) mainBytes else Files.readAllBytes(path)
    val removed = String(bytes, offset, length, Charsets.UTF_8)
    val range = Range(position(bytes, offset), position(bytes, offset + length))
  }

  /** The LSP position (line, UTF-16 column) of a byte offset. */
  private fun position(bytes: ByteArray, offset: Int): Position {
    val before = String(bytes, 0, offset.coerceIn(0, bytes.size), Charsets.UTF_8)
    return Position(before.count { it == '\n' }, before.length - before.lastIndexOf('\n') - 1)
  }
}
