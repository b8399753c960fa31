/*
 * Tests batch inspections of C++ files with clang-tidy and clazy, both run directly and, with the
 * stateless indexer on, as custom task batches of the indexer clangd. It also tests the highlight
 * range of a finding on trailing whitespace and the reading of clang-tidy's exported fixes. open
 * creates the project and records every outgoing request in sent, which the batch tests poll until
 * the expected methods appear. inspect runs one inspection on one file and returns its problems,
 * and printed renders them as "file:line: message [check] [fixes: ...]".
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.idea.InspectCommand
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerCustomTasksBuilder
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.tidy.SimpleClangTidyAnnotationApplier
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class BatchInspectionsTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project
  /**
   * The listener adds to this list while the waitUntil checks read it; a copy-on-write list lets
   * those reads iterate while adds go on.
   */
  private val sent = CopyOnWriteArrayList<RequestMessage>()

  /**
   * a.cpp gives clang-tidy a 0 assigned to a pointer, and q.cpp gives clazy a QMap keyed by a
   * pointer.
   */
  private val files = mapOf("a.cpp" to "int *p = 0;\n",
                            "q.cpp" to "template <typename K, typename V> class QMap {};\nQMap<int*, int> map;\n")

  @AfterEach
  fun close() {
    if (::project.isInitialized) ProjectOpener.close(project)
  }

  private fun open(statelessIndexer: Boolean, files: Map<String, String> = this.files) {
    project = ClangdTestProject.open(dir, files, checks = true)
    // Requests sent before the subscription below are not recorded in sent.
    if (statelessIndexer) ClangUtils.forceClangdStatelessIndexerOn(project)
    // Connecting with the project as parent disposes the connection along with the project.
    project.getMessageBus().connect(project).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
      override fun onMessage(message: Message, isIncoming: Boolean) {
        // Only outgoing requests are recorded; responses, notifications and incoming messages are
        // skipped.
        if (!isIncoming && message is RequestMessage) sent.add(message)
      }
    })
  }

  private fun inspect(shortName: String, file: String) =
    InspectCommand.inspect(project, shortName, listOf(Path.of(file))).single().second

  private fun printed(shortName: String, file: String) = inspect(shortName, file).map { InspectCommand.render(Path.of(file), it) }

  @Test
  fun `clang-tidy run directly reports use nullptr, whose fix rewrites the document`() {
    open(statelessIndexer = false)
    // The problem group's name is the check name, which picks the use-nullptr finding among the
    // others.
    val problem = inspect("ClangTidy", "a.cpp").single { it.getProblemGroup()?.getProblemName() == "modernize-use-nullptr" }
    assertEquals("a.cpp:1: use nullptr [modernize-use-nullptr] [fixes: use nullptr]", InspectCommand.render(Path.of("a.cpp"), problem))
    // Exactly one fix is expected, and applying it edits the open document.
    problem.getFixes().single().applyFix(project, problem)
    assertEquals("int *p = nullptr;\n", FileDocumentManager.getInstance().getDocument(ClangdTestProject.file(project, "a.cpp"))!!.getText())
    // the document, not yet saved, is what clang-tidy checks next
    assertTrue(inspect("ClangTidy", "a.cpp").none { it.getProblemGroup()?.getProblemName() == "modernize-use-nullptr" })
  }

  @Test
  fun `a finding on whitespace that runs to the end of the file is highlighted on that whitespace`() {
    open(statelessIndexer = false, files = mapOf("a.cpp" to "int x;\n\n"))
    val file = PsiManager.getInstance(project).findFile(ClangdTestProject.file(project, "a.cpp"))!!
    // In "int x;\n\n" offset 6 is the first newline; the expected range 6 to 8 runs over both
    // newlines to the end of the text.
    val diagnostic = ClangTidyDiagnostic("blank lines", "check", 6, emptyList(), emptyList())
    assertEquals(TextRange(6, 8), SimpleClangTidyAnnotationApplier().getRangeToHighlightForTests(file, diagnostic, ClangTidyInspection()))
  }

  @Test
  fun `clazy reports a QMap with pointer keys`() {
    open(statelessIndexer = false)
    assertTrue(printed("Clazy", "q.cpp").any { "[clazy-qmap-with-pointer-key]" in it })
  }

  @Test
  fun `with the stateless indexer on, clang-tidy runs as a task batch of the indexer clangd`() {
    open(statelessIndexer = true)
    assertTrue("a.cpp:1: use nullptr [modernize-use-nullptr] [fixes: use nullptr]" in printed("ClangTidy", "a.cpp"))
    // containsAll checks that all three batch methods were sent, in any order.
    ClangdTestProject.waitUntil("the batch requests") { sent.map { it.method }.containsAll(TASK_BATCH) }
  }

  @Test
  fun `a batch whose flush fails is dropped, its requests are cancelled and the indexer is told to cancel`() {
    // No files are listed, so the project sends no compile commands.
    open(statelessIndexer = true, files = emptyMap())
    // outside.cpp is written straight to the temporary directory and is not one of the project's
    // files.
    val outside = dir.resolve("outside.cpp").also { Files.writeString(it, "int x;\n") }
    val file = ClangdTestProject.file(project, outside.fileName.toString())
    val indexer = ClangLanguageServiceProvider.getProvider(project)!!.getOrStartStatelessIndexer()!!
    val builder = ClangdIndexerCustomTasksBuilder(indexer)
    // The config limits clang-tidy to use-nullptr; getValue throws if the builder returns no
    // future for this file.
    val result = builder.addClangTidy("{\"Checks\": \"-*,modernize-use-nullptr\"}", true, false, listOf(file)).getValue(file)
    // the project lists no files, so no compile commands were sent and the server cannot run the task
    assertThrows(Exception::class.java) { indexer.runCustomTasks<RuntimeException>(listOf(file), builder.create()) {} }
    // The failed run must cancel the file's pending result instead of leaving it open.
    assertTrue(result.isCancelled)
    ClangdTestProject.waitUntil("the drop and the cancel") {
      // Both matches rely on the toString form of the request params, where the fields appear as
      // name=value.
      sent.any { it.method == "clion/flushCustomTasksBatch" && "drop=true" in it.params.toString() } &&
      sent.any { it.method == "clion/indexerCommand" && "command=cancel" in it.params.toString() && outside.toString() in it.params.toString() }
    }
  }

  @Test
  fun `clang-tidy's exported fixes give offsets in the text, only for the file, and relative paths are the file's`() {
    // Of the three diagnostics, only the first is expected back: the clang-diagnostic-error one
    // and the one in /other/b.h are absent, as is the replacement in b.h; the relative a.cpp is
    // resolved against /project.
    val yaml = """
      Diagnostics:
        - DiagnosticName: modernize-use-nullptr
          DiagnosticMessage:
            Message: use nullptr
            FilePath: a.cpp
            FileOffset: 15
            Replacements:
              - { FilePath: a.cpp, Offset: 15, Length: 1, ReplacementText: nullptr }
              - { FilePath: /other/b.h, Offset: 0, Length: 1, ReplacementText: x }
        - DiagnosticName: clang-diagnostic-error
          DiagnosticMessage: { Message: oops, FilePath: a.cpp, FileOffset: 0 }
        - DiagnosticName: misc-other
          DiagnosticMessage: { Message: elsewhere, FilePath: /other/b.h, FileOffset: 0 }
    """.trimIndent()
    // "é" is two bytes in UTF-8, so byte 15 is character 14
    assertEquals(listOf(ClangTidyDiagnostic("use nullptr", "modernize-use-nullptr", 14, emptyList(),
                                            listOf(ClangTidyDiagnostic.Replacement(14, 1, "nullptr")))),
                 ClangTidyDiagnostic.fromExportedFixes(yaml, "// é\nint *p = 0;\n", "/project/a.cpp"))
  }

  private companion object {
    /**
     * The three requests of one batch: create it, add clang-tidy tasks, flush it.
     */
    val TASK_BATCH = listOf("clion/newCustomTasksBatch", "clion/addClangTidyTasks", "clion/flushCustomTasksBatch")
  }
}
