package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import org.yaml.snakeyaml.Yaml
import java.net.URI
import java.nio.file.Path

/**
 * A diagnostic of clang-tidy (or clazy) in a file, as clang-tidy exports it: its message, the check that reports it, its
 * offset, the ranges it marks and the replacements that fix it, all as offsets in the file's text.
 */
data class ClangTidyDiagnostic(
  val message: String,
  val diagnosticName: String,
  val fileOffset: Int,
  val ranges: List<Range> = emptyList(),
  val replacements: List<Replacement> = emptyList(),
) {
  data class Range(val fileOffset: Int, val length: Int)

  data class Replacement(val fileOffset: Int, val length: Int, val replacementText: String)

  companion object {
    /**
     * The diagnostics about [fileName] in what clang-tidy exports with `--export-fixes` (YAML), less the compiler's own;
     * its byte offsets become offsets in [text].
     */
    @JvmStatic
    fun fromExportedFixes(yaml: String, text: CharSequence, fileName: String): List<ClangTidyDiagnostic> {
      // An empty export loads as null and gives no diagnostics.
      val export = Yaml().load<Map<String, Any?>>(yaml) ?: return emptyList()
      // clang-tidy's offsets count UTF-8 bytes, while text is indexed by UTF-16 chars; toByteArray
      // encodes as UTF-8.
      val bytes = text.toString().toByteArray()
      // Clamped to the size in bytes. When the sizes match, as with text that is all ASCII, a byte
      // offset is the char offset; otherwise the bytes before it are decoded. For example, in
      // "é=1", byte 3 is char 2.
      val offset = { byteOffset: Any? ->
        val at = (byteOffset as Int).coerceIn(0, bytes.size)
        if (bytes.size == text.length) at else String(bytes, 0, at).length
      }
      val target = Path.of(fileName)
      // A missing Diagnostics entry gives an empty list.
      return (export["Diagnostics"] as? List<*>).orEmpty().mapNotNull { item ->
        val name = (item as Map<*, *>)["DiagnosticName"].toString()
        val main = item["DiagnosticMessage"] as Map<*, *>
        // a relative path is relative to the directory of the file's compile command
        val inFile = { it: Any? -> target.endsWith(Path.of((it as Map<*, *>)["FilePath"].toString()).normalize()) }
        // clang-diagnostic-* entries are the compiler's own warnings and errors; only the findings
        // of checks are kept.
        if (!inFile(main) || name.startsWith("clang-diagnostic-")) return@mapNotNull null
        // Ranges and replacements in other files, such as headers, are dropped, because their
        // offsets do not fit this text.
        val ranges = (main["Ranges"] as? List<*>).orEmpty().filter(inFile).map {
          val start = offset((it as Map<*, *>)["FileOffset"])
          // The end is converted on its own, so the length counts chars, not bytes.
          Range(start, offset(it["FileOffset"] as Int + it["Length"] as Int) - start)
        }
        val replacements = (main["Replacements"] as? List<*>).orEmpty().filter(inFile).map {
          val start = offset((it as Map<*, *>)["Offset"])
          Replacement(start, offset(it["Offset"] as Int + it["Length"] as Int) - start, it["ReplacementText"].toString())
        }
        ClangTidyDiagnostic(main["Message"].toString(), name, offset(main["FileOffset"]), ranges, replacements)
      }
    }

    /**
     * clangd's diagnostics of the file at [path] whose text is [text] (lines and columns, the check's name as code, the
     * fix-its' edits of that file as the replacements).
     */
    @JvmStatic
    fun fromClangDiagnostics(diagnostics: List<ClangDiagnostic>, text: CharSequence, path: String): List<ClangTidyDiagnostic> {
      // The offset where each line starts: "a\nbc" gives [0, 2].
      val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
      // A line past the last one maps to the text's end, and any result is clamped to the text's
      // length.
      val offset = { line: Int, column: Int -> (lineStarts.getOrElse(line) { text.length } + column).coerceAtMost(text.length) }
      return diagnostics.map { diagnostic ->
        val name = diagnostic.code.orEmpty()
        val start = offset(diagnostic.startLine, diagnostic.startColumn)
        val end = offset(diagnostic.endLine, diagnostic.endColumn)
        val edits = diagnostic.clangdFixits.flatMap { fix ->
          fix.edit?.changes.orEmpty().filterKeys { URI(it).path == path }.values.flatten()
        }
        val replacements = edits.map {
          val from = offset(it.range.start.line, it.range.start.character)
          Replacement(from, offset(it.range.end.line, it.range.end.character) - from, it.newText)
        }
        // clangd appends " [check]" to the message; the suffix is removed because the name is kept
        // separately.
        ClangTidyDiagnostic(diagnostic.message.removeSuffix(" [$name]"), name, start, listOf(Range(start, end - start)), replacements)
      }
    }
  }
}
