// Part of the stand-in clion-clangd: the preprocessed report of a file (`clion/preprocessedReport`), made by Debian's
// clang with the file's compile command: `-E` gives the preprocessed text, and `-dM -E` on an empty input of the same
// command the macros it defines. The compile command and clangd's last diagnostics of the file go with them; there are
// no C++20 or Clang module maps. A file whose compile command the server has not been given has no report.
package clionclangd

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic
import java.io.File
import java.nio.file.Path

internal object PreprocessedReport {
  fun make(target: Path, workingDir: String?, commandLine: List<String>?, diagnostics: List<ClionDiagnostic>?,
           collectMacros: Boolean): ClangPreprocessedReport {
    if (commandLine == null || workingDir == null) return ClangPreprocessedReport(emptyList())
    val switches = commandLine.drop(1)
    val content = clang(workingDir, listOf("-E") + switches)
    // the command ends with its source file: an empty input in its place leaves the macros of the command alone
    val macros = if (collectMacros) clang(workingDir, listOf("-dM", "-E") + switches.dropLast(1) + "/dev/null") else null
    val lastDiagnostics = diagnostics?.joinToString("") { d ->
      "$target:${d.startLine + 1}:${d.startColumn + 1}: ${d.severity.name.lowercase()}: ${d.message}\n"
    }
    return ClangPreprocessedReport(listOf(ClangPreprocessedReport.PreprocessedFile(
      target.toString(), commandLine, content, macros, "", "", lastDiagnostics)))
  }

  /** What clang writes to its output; its warnings (switches of the IDE that it does not use) are dropped. */
  private fun clang(workingDir: String, args: List<String>): String {
    val process = ProcessBuilder(listOf("clang") + args).directory(File(workingDir)).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor()
    return output
  }
}
