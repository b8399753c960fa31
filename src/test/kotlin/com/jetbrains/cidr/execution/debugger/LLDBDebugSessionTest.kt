/*
 * Runs real debug sessions on a two-thread C++ program that g++ builds once per class, with a
 * breakpoint inside compute. Each test starts a session that must already be suspended there. It
 * then drives the session through launcher commands or registered actions and reads the outcome
 * from the debugger's thread list, from notifications or from open editors. The session is stopped
 * after every test, so the next debug call starts a new one.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.idea.ActionCommand
import com.intellij.idea.DebugCommands
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBBundle
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Writes the C++ source to NAME.cpp in the folder, and compiles it for debugging to the program NAME. */
internal fun compileProgram(dir: Path, name: String, source: String) {
  Files.writeString(dir.resolve("$name.cpp"), source)
  // -g and -O0 keep line info and locals for the debugger, and -pthread links std::thread; the
  // binary is named name and placed in dir.
  val compiler = ProcessBuilder("g++", "-g", "-O0", "-pthread", "-o", name, "$name.cpp").directory(dir.toFile()).inheritIO().start()
  // Fails the test if g++ takes more than 30 seconds or exits non-zero; because of &&, exitValue
  // is read only after waitFor returned true.
  assertTrue(compiler.waitFor(30, TimeUnit.SECONDS) && compiler.exitValue() == 0)
}

/** Debug sessions on a two-thread program, through the launcher's commands and the registered actions. */
@Timeout(60)
class LLDBDebugSessionTest {
  companion object {
    /**
     * The worker loops until done is set, so a second thread exists while main is stopped in
     * compute; main returns 0 only if compute(20) gives 41.
     */
    private val SOURCE = """
      #include <atomic>
      #include <chrono>
      #include <thread>

      std::atomic<bool> done{false};

      void worker() {
        while (!done) std::this_thread::sleep_for(std::chrono::milliseconds(1));
      }

      int compute(int n) {
        int x = n * 2;
        return x + 1;
      }

      int main() {
        std::thread t(worker);
        int result = compute(20);
        done = true;
        t.join();
        return result == 41 ? 0 : 1;
      }
    """.trimIndent()
    private const val LINE = 12

    @TempDir
    @JvmStatic
    lateinit var dir: Path
    lateinit var project: Project

    @BeforeAll
    @JvmStatic
    fun setUp() {
      compileProgram(dir, "t", SOURCE)
      project = ProjectOpener.open(dir)
      // Set once for the class, so every session the tests start stops at the same place.
      DebugCommands.breakpoint(project, "t.cpp:$LINE")
    }

    @AfterAll
    @JvmStatic
    fun tearDown() {
      ProjectOpener.close(project)
    }
  }

  @AfterEach
  fun stop() {
    XDebuggerManager.getInstance(project).currentSession?.stop()
  }

  private fun debug(): XDebugSession {
    DebugCommands.debug(project, listOf("./t"))
    // Every test relies on the session being suspended at the breakpoint by the time debug
    // returns.
    return XDebuggerManager.getInstance(project).currentSession!!.also { assertTrue(it.isSuspended) }
  }

  private fun XDebugSession.current(): Long = getCidrCurrentStackFrame()!!.thread.id

  /** Each thread's id, and whether it is frozen. */
  private fun XDebugSession.frozen(): Map<Long, Boolean> =
    getCidrDebugProcess()!!.debuggerCommandExecutor.submit { it.getThreads() }.join().associate { it.first.id to it.first.isFrozen }

  private fun lastNotification(): Notification = Notifications.Bus.getShown(project).last()

  @Test
  fun `the session stops at the breakpoint, in its function and line`() {
    val frame = debug().getCidrCurrentStackFrame()!!
    assertEquals("compute(int)", frame.frame.function)
    assertEquals("t.cpp", frame.sourcePosition!!.file.name)
    // Source positions count lines from zero, hence LINE - 1 for the same line.
    assertEquals(LINE - 1, frame.sourcePosition!!.line)
  }

  @Test
  fun `freezing other threads leaves only the current one running`() {
    val session = debug()
    ActionCommand.run(project, "FreezeOtherThreads", null)
    val frozen = session.frozen()
    // The program has only main and the worker, so two threads are expected.
    assertEquals(2, frozen.size)
    // Only the current thread may remain unfrozen after the action.
    assertEquals(listOf(session.current()), frozen.filterValues { !it }.keys.toList())
    assertEquals(message("debug.freezeOtherThreads.notification.success"), lastNotification().content)
  }

  @Test
  fun `freezing inactive threads among selected ones freezes all but the current one, and none when only it is selected`() {
    val session = debug()
    DebugCommands.select(project, listOf(session.current()))
    ActionCommand.run(project, "FreezeInactiveThreadsAmongSelected", null)
    // With only the current thread selected there is nothing inactive to freeze, so the action
    // must report an error and freeze nothing.
    assertEquals(NotificationType.ERROR, lastNotification().type)
    assertEquals(message("debug.freezeInactiveThreadsAmongSelected.notification.error"), lastNotification().title)
    assertTrue(session.frozen().values.none { it })

    // Selecting every thread makes all but the current one inactive, and exactly those must end up
    // frozen.
    DebugCommands.select(project, session.frozen().keys.toList())
    ActionCommand.run(project, "FreezeInactiveThreadsAmongSelected", null)
    assertEquals(session.frozen().keys - session.current(), session.frozen().filterValues { it }.keys)
    assertEquals(message("debug.freezeInactiveThreadsAmongSelected.notification.success"), lastNotification().content)
  }

  @Test
  fun `the frame's disassembly opens beside its source`() {
    val session = debug()
    ActionCommand.run(project, "CidrDisassembleFrameAction", null)
    // Each editor window is expected to hold a single editor; the source window comes first and
    // the disassembly second.
    val files = FileEditorManager.getInstance(project).windows.map { window -> window.editors.single().file }
    assertEquals(listOf("t.cpp", "compute_int.disasm"), files.map { it.name })
    assertEquals(session.getCidrCurrentStackFrame()!!.disasmPosition.file, files[1])
    val disassembly = FileDocumentManager.getInstance().getDocument(files[1])!!.getText().lines()
    assertEquals("t`compute:", disassembly[0])
    // More than three lines must carry an offset marker such as <+4>:, which shows that
    // instructions were listed.
    assertTrue(disassembly.count { it.contains(Regex("<\\+\\d+>:")) } > 3)
  }

  @Test
  fun `a missing frontend is not found`() {
    val home = System.getProperty("idea.home.path")
    // Pointing the IDE home at the temporary folder, which has no frontend, makes the launch fail;
    // finally restores the real home for later tests.
    System.setProperty("idea.home.path", dir.toString())
    try {
      val e = assertThrows<ExecutionException> { DebugCommands.debug(project, listOf("./t")) }
      // Only the start of the message is compared, against the bundle's not-found text for
      // bin/lldb/linux under the temporary home.
      assertTrue(e.message!!.startsWith(LLDBBundle.message("error.lldbfrontend.not.found", dir.resolve("bin/lldb/linux"))))
    }
    finally {
      System.setProperty("idea.home.path", home)
    }
  }
}
