/*
 * Tests the accessor that runs clangd, covering six areas. These are the restart and replay after
 * a kill, the refusal of a clangd that is not CLion's, and the filtering of clangd's log lines.
 * The rest are the formatting requests, the request planner's stop, and the workspace's handling
 * of unanswered parses. Most tests open a project through ClangdTestProject and reach the accessor
 * through its clangd service, while the last ones build a planner or a workspace directly.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider.ProcessServerConnection
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ClangServerAccessorImplTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  private val files = mapOf("a.cpp" to "int a() { return missing; }\n", "b.cpp" to "int b() { return 0; }\n")

  @AfterEach
  fun close() {
    // The planner and workspace tests never assign project, so this check avoids reading an
    // uninitialized lateinit.
    if (::project.isInitialized) ProjectOpener.close(project)
    // CLANGD_PATH is set back to CLION_CLANGD after every test, whichever clangd that test chose.
    System.setProperty("CLANGD_PATH", ClangdTestProject.CLION_CLANGD)
  }

  private fun accessor() = ClangdTestProject.service(project).serverAccessor

  @Test
  fun `after clangd is killed the next parse restarts it and replays the open files`() {
    project = ClangdTestProject.open(dir, files)
    val error = ClangdTestProject.highlights(project, "a.cpp")
    assertTrue(error.isNotEmpty())
    // Parsing b.cpp as well leaves both files open, so both must be replayed.
    ClangdTestProject.highlights(project, "b.cpp")
    val opened = CopyOnWriteArrayList<String>()
    // The listener subscribes only now, so the list records just the didOpen notifications sent
    // after the kill.
    project.getMessageBus().connect(project).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
      override fun onMessage(message: Message, isIncoming: Boolean) {
        val params = (message as? NotificationMessage)?.params as? DidOpenTextDocumentParams ?: return
        opened.add(params.textDocument.uri.substringAfterLast('/'))
      }
    })
    val killed = accessor().serverConnection as ProcessServerConnection
    killed.kill()
    // Waiting for the stop means the next parse meets a dead process instead of racing the old
    // one.
    killed.stopFuture.get(30, TimeUnit.SECONDS)

    assertEquals(error, ClangdTestProject.highlights(project, "a.cpp"))
    assertNotEquals(killed.process.pid(), (accessor().serverConnection as ProcessServerConnection).process.pid())
    // Polled, since the replay need not have finished when the highlights come back.
    ClangdTestProject.waitUntil("the replayed didOpen messages") { opened.containsAll(listOf("a.cpp", "b.cpp")) }
  }

  @Test
  fun `a server that does not answer as a CLion clangd gives the fatal notification and is not restarted`() {
    project = ClangdTestProject.open(dir, files, clangd = "/usr/bin/clangd")
    assertEquals(emptyList<String>(), ClangdTestProject.highlights(project, "a.cpp"))
    // Running an empty task on the event dispatch thread and waiting for it lets tasks already
    // queued there run before the checks.
    EventQueue.invokeAndWait {}
    assertEquals(ClangdFatalError.NotACLionClangd, accessor().fatalError)
    assertEquals(emptyList<String>(), ClangdTestProject.highlights(project, "b.cpp"))
    EventQueue.invokeAndWait {}
    val shown = Notifications.Bus.getShown(project)
    // The second parse adds no second notification and no new server: the fatal error stays and
    // the connection stays null.
    assertEquals(1, shown.size, shown.toString())
    assertTrue("Is this a clion-clangd?" in shown.single().content, shown.single().content)
    assertNull(accessor().serverConnection)
  }

  @Test
  fun `clangd's error lines that match a communication filter stay out of the log`() {
    val log = ByteArrayOutputStream()
    val stderr = System.err
    System.setErr(PrintStream(log, true))
    try {
      project = ClangdTestProject.open(dir, files)
      // the filter's blank line blocks nothing
      ClangdSettings.getInstance(project)!!.getState().clangdMessagesFilters = "\nclangd pid"
      ClangdTestProject.highlights(project, "b.cpp")
      ClangdTestProject.waitUntil("clangd's start in the log") { "clion-clangd: started" in log.toString() }
    }
    finally {
      System.setErr(stderr)
    }
    // (a crash report of an earlier test may still be replaying into its own "crash" session)
    assertFalse(log.toString().lines().any { "clangd pid" in it && "[crash]" !in it }, log.toString())
  }

  @Test
  fun `range and on-type formatting posted through the accessor give clangd's edits`() {
    project = ClangdTestProject.open(dir, mapOf("f.cpp" to "int   x=1;\nvoid g() {\nint y;\n}\n"))
    ClangdTestProject.highlights(project, "f.cpp")
    val document = TextDocumentIdentifier(dir.resolve("f.cpp").toUri().toString())
    val url = ClangdTestProject.file(project, "f.cpp").getUrl()

    // FormattingOptions(2, true) asks for a tab size of 2 with spaces. The range covers all ten
    // characters of the first line, so only that line is reformatted.
    val format = ClangFormatRangeRequest(url, CLionDocumentRangeFormattingParams(document, FormattingOptions(2, true), Range(Position(0, 0), Position(0, 10))))
    accessor().post(format)
    assertEquals("int x = 1;\nvoid g() {\nint y;\n}\n", apply("int   x=1;\nvoid g() {\nint y;\n}\n", format.result.get(30, TimeUnit.SECONDS)))

    val indent = ClangIndentRequest(url, DocumentOnTypeFormattingParams(document, FormattingOptions(2, true), Position(2, 0), "\n"))
    accessor().post(indent)
    assertEquals("int   x=1;\nvoid g() {\n  int y;\n}\n", apply("int   x=1;\nvoid g() {\nint y;\n}\n", indent.result.get(30, TimeUnit.SECONDS)))
  }

  @Test
  fun `a planner that stops rejects the interactions still planned`() {
    // the interactions are rejected before they reach the accessor
    val accessor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangServerAccessor::class.java)) { _, _, _ -> null }
    val planner = ClangRequestsPlanner(accessor as ClangServerAccessor, "test")
    val preparing = CompletableFuture<ClangInteraction>()
    // first's interaction is still being prepared when the planner stops, and second's future is
    // never completed.
    val first = Promise(preparing)
    val second = Promise(CompletableFuture())
    planner.plan(first)
    planner.plan(second)
    planner.stop()
    // Completing first's preparation after stop must not let it through. Both promises must end up
    // rejected, and the test waits up to ten seconds for the second.
    preparing.complete(null)
    second.rejected.get(10, TimeUnit.SECONDS)
    assertTrue(first.rejected.isDone)
  }

  /**
   * Records a rejection by completing rejected, and hands the planner the interaction future given
   * at construction.
   */
  private class Promise(private val interaction: CompletableFuture<ClangInteraction>) : ClangInteractionPromise {
    val rejected = CompletableFuture<Unit>()
    override fun getInteraction() = interaction
    override fun reject() { rejected.complete(Unit) }
  }

  @Test
  fun `when the server stops, a file whose latest parse was sent and not answered is parsed anew by the next one`() {
    val workspace = ClangLocalWorkspace()
    workspace.update("file:///a.cpp", "int a;")
    val parse = ClangParseResponse("file:///a.cpp", 0, false, 0)
    workspace.addParse(parse)
    // The parse is marked as sent, but no answer is ever fed back to it.
    parse.nextOpState(ClangParseResponse.OpState.Sent)
    // completePendingParses settles such a parse as answered and drops the file's last parse, so
    // the next request parses the file from scratch.
    workspace.completePendingParses()
    assertTrue(parse.isAnswered())
    assertNull(workspace.getLastParse("file:///a.cpp"))
  }

  private fun apply(text: String, edits: List<ClangLineColReplace>): String {
    val lines = text.split('\n').runningFold(0) { offset, line -> offset + line.length + 1 }
    val result = StringBuilder(text)
    // Edits are applied from the highest start offset down, so one replacement never shifts the
    // offsets of those still to apply.
    for (edit in edits.sortedByDescending { lines[it.startLine] + it.startColumn }) {
      result.replace(lines[edit.startLine] + edit.startColumn, lines[edit.endLine] + edit.endColumn, edit.text)
    }
    return result.toString()
  }
}
