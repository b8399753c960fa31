/*
 * Checks the clangd service's memory watchdog. After a parse it publishes clangd's memory, it
 * shuts clangd down when the limit is set below clangd's use, and it feeds the memory widget.
 * usedMemoryFigures subscribes to the watchdog's topic and collects used-memory figures in a
 * thread-safe list that waitUntil polls. widget captures what WidgetCommand prints for a widget.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory

import com.intellij.idea.WidgetCommand
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ClangMemoryUsageTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  @AfterEach
  fun close() = ProjectOpener.close(project)

  private fun openAndParse() {
    // The file includes <vector>, so parsing it loads a standard header.
    project = ClangdTestProject.open(dir, mapOf("a.cpp" to "#include <vector>\nint a() { return std::vector<int>(3).size(); }\n"))
    ClangdTestProject.highlights(project, "a.cpp")
  }

  private fun usedMemoryFigures() = CopyOnWriteArrayList<Long>().also { published ->
    project.getMessageBus().connect(project).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, object : ClangMemoryUsageWatchDogListener {
      override fun onMaxMemoryChanged(maxMemory: Long) {}
      override fun onUsedMemoryChanged(usedMemory: Long) { published.add(usedMemory) }
    })
  }

  private fun watchDog() = ClangdTestProject.service(project).memoryUsageWatchDog

  private fun widget(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // The widget's text is printed to standard output, so that stream is captured and then
    // restored in finally.
    System.setOut(PrintStream(out, true))
    try {
      WidgetCommand.run(project, args.toList())
    }
    finally {
      System.setOut(stdout)
    }
    return out.toString()
  }

  @Test
  fun `after a file is parsed the watchdog publishes clangd's memory`() {
    openAndParse()
    val published = usedMemoryFigures()
    ClangdTestProject.waitUntil("a used-memory figure") { published.any { it > 0 } }
    // The peak the watchdog keeps is expected to be at least its current figure.
    assertTrue(watchDog().currentMemory > 0 && watchDog().usedMaxMemory >= watchDog().currentMemory)
  }

  @Test
  fun `with a limit below clangd's use the watchdog shuts clangd down and logs the limit event`() {
    val log = ByteArrayOutputStream()
    val stderr = System.err
    System.setErr(PrintStream(log, true))
    try {
      openAndParse()
      val connection = ClangdTestProject.service(project).serverAccessor.serverConnection!!
      // Limits are in bytes, as 999L * 1024 * 1024 shows as 999 MB below, so 1024 is a single
      // kilobyte, far under clangd's use.
      watchDog().setMaxMemory(1024)
      // Blocks for up to 30 seconds until the connection stops, and only then looks for the logged
      // limit event.
      connection.stopFuture.get(30, TimeUnit.SECONDS)
      ClangdTestProject.waitUntil("the limit event") { "clangd.memory.usage.memory.limit.exceed" in log.toString() }
    }
    finally {
      System.setErr(stderr)
    }
    assertTrue("restarted because the memory limit was exceeded" in log.toString())
  }

  @Test
  fun `the widget made when the project opens shows clangd's memory against its limit, and a click shuts clangd down`() {
    project = ClangdTestProject.open(dir, mapOf("a.cpp" to "int a;\n"))
    WidgetCommand.show(project)
    val published = usedMemoryFigures()
    ClangdTestProject.highlights(project, "a.cpp")
    // the second figure is published after the widget was told the first
    ClangdTestProject.waitUntil("two used-memory figures") { published.count { it > 0 } >= 2 }
    // The widget's text reads used / limit, each a nonzero number.
    assertTrue(Regex("ClangdMemory: [1-9]\\d* / [1-9]").containsMatchIn(widget("ClangdMemory")))
    watchDog().setMaxMemory(999L * 1024 * 1024)
    assertTrue(Regex("ClangdMemory: [1-9]\\d* / 999 MB").containsMatchIn(widget("ClangdMemory")))

    val shutDown = CopyOnWriteArrayList<Unit>()
    project.getMessageBus().connect(project).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
      override fun onServerShutDown() { shutDown.add(Unit) }
    })
    // The click argument clicks the widget, which shuts clangd down; afterwards the widget shows 0
    // used against the 999 MB limit.
    widget("ClangdMemory", "click")
    ClangdTestProject.waitUntil("clangd's shut-down") { shutDown.isNotEmpty() }
    ClangdTestProject.waitUntil("no memory in the widget") { "ClangdMemory: 0 / 999 MB" in widget("ClangdMemory") }
  }
}
