/*
 * Runs debug sessions on a small program whose Point struct has a natvis DisplayString in the
 * project folder. Each session stops after p is initialised and reads the first line LLDB prints
 * for frame variable p. Tests change the shared debugger settings, the IDE home or the Data Views
 * page, then check the printed text and the notifications. After each test the session is stopped
 * and the home and the natvis and hex flags are reset.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.idea.ActionCommand
import com.intellij.idea.DebugCommands
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.compileProgram
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox

/** Debug sessions on a program with a struct and a `.natvis` file for it in the project. */
@Timeout(60)
class LLDBNatvisSupportTest {
  companion object {
    private val SOURCE = """
      struct Point {
        int x;
        int y;
      };

      int main() {
        Point p{3, 42};
        return p.x + p.y - 45;
      }
    """.trimIndent()
    /**
     * Doubled braces are literal braces, so the display string renders as {x=3 y=42}.
     */
    private val NATVIS = """
      <?xml version="1.0" encoding="utf-8"?>
      <AutoVisualizer xmlns="http://schemas.microsoft.com/vstudio/debugger/natvis/2010">
        <Type Name="Point">
          <DisplayString>{{x={x} y={y}}}</DisplayString>
        </Type>
      </AutoVisualizer>
    """.trimIndent()
    /** The IDE's home that the build gives the tests. */
    private val HOME = System.getProperty("idea.home.path")

    @TempDir
    @JvmStatic
    lateinit var dir: Path
    lateinit var project: Project
    private val settings get() = CidrDebuggerSettings.getInstance()

    @BeforeAll
    @JvmStatic
    fun setUp() {
      // Config lives under the temporary folder, so settings saved during the tests stay there.
      System.setProperty("idea.config.path", dir.resolve("config").toString())
      compileProgram(dir, "p", SOURCE)
      Files.writeString(dir.resolve("p.natvis"), NATVIS)
      project = ProjectOpener.open(dir)
      DebugCommands.breakpoint(project, "p.cpp:8")
    }

    @AfterAll
    @JvmStatic
    fun tearDown() {
      ProjectOpener.close(project)
      System.clearProperty("idea.config.path")
    }
  }

  @AfterEach
  fun stop() {
    XDebuggerManager.getInstance(project).currentSession?.stop()
    // Restores the starting state every test assumes: real home, natvis off, hex off, hex as
    // secondary on.
    System.setProperty("idea.home.path", HOME)
    settings.isLLDBNatvisRenderersEnabled = false
    settings.isHexFormattingEnabled = false
    settings.isHexAsSecondaryFormattingEnabled = true
  }

  private fun debug(): XDebugSession {
    DebugCommands.debug(project, listOf("p"))
    return XDebuggerManager.getInstance(project).currentSession!!.also { assertTrue(it.isSuspended) }
  }

  /** What the debugger console prints for `frame variable p`, up to its children. */
  private fun XDebugSession.p(): String {
    val frame = getCidrCurrentStackFrame()!!
    // Runs the command on the debugger's command thread for the current thread and frame; keeping
    // only the first line leaves out the children.
    return getCidrDebugProcess()!!.debuggerCommandExecutor.submit { it.executeInterpreterCommand(frame.thread.id, frame.frame.index, "frame variable p") }
      .join().lineSequence().first()
  }

  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + (this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() }

  private fun shown(): List<Notification> = Notifications.Bus.getShown(project)

  @Test
  fun `with NatVis renderers on, a value shows its type's DisplayString`() {
    settings.isLLDBNatvisRenderersEnabled = true
    // With renderers on, the display string sits between the name and the opening brace of the
    // children.
    assertEquals("(Point) p = {x=3 y=42} {", debug().p())
  }

  @Test
  fun `with NatVis renderers off, the session suggests them once, and Enable turns them on`() {
    // Without renderers, only the raw opening brace follows the name.
    assertEquals("(Point) p = {", debug().p())
    val suggestion = shown().last()
    assertEquals(message("natvis.suggestion.content"), suggestion.content)
    val count = shown().size
    debug()
    // A second session must add no notification, so the suggestion appears only once.
    assertEquals(count, shown().size)

    // The notification is addressed by its one-based position in the shown list, together with the
    // text of its action.
    ActionCommand.notify(project, shown().indexOf(suggestion) + 1, message("natvis.suggestion.enable"))
    assertTrue(settings.isLLDBNatvisRenderersEnabled)
  }

  @Test
  fun `the hex setting applied on the Data Views page during a session reaches LLDB`() {
    settings.isLLDBNatvisRenderersEnabled = true
    // With hex as secondary off, hex replaces decimal, so 42 prints as 0x2a.
    settings.isHexAsSecondaryFormattingEnabled = false
    val session = debug()
    val page = ShowSettingsUtil.findConfigurable("Debugger.ObjectiveC")!!
    page.createComponent()!!.all().filterIsInstance<JCheckBox>().first { it.text == message("debug.settings.enableHexNumberFormatting.checkbox") }
      .doClick()
    ShowSettingsUtil.apply(project, page)
    // The running session must print hex after apply, without a restart.
    assertEquals("(Point) p = {x=0x3 y=0x2a} {", session.p())
  }

  @Test
  fun `renderers that cannot be initialised are reported in an error balloon`() {
    settings.isLLDBNatvisRenderersEnabled = true
    // The temporary home links in only the real LLDB binaries, so debugging still starts but the
    // renderers cannot be initialised there.
    val home = Files.createDirectories(dir.resolve("home/bin/lldb"))
    Files.createSymbolicLink(home.resolve("linux"), Path.of(HOME, "bin/lldb/linux"))
    System.setProperty("idea.home.path", dir.resolve("home").toString())
    // When renderers fail, the value falls back to raw output.
    assertEquals("(Point) p = {", debug().p())
    assertEquals(NotificationType.ERROR, shown().last().type)
    assertEquals(message("LLDBNatvis.error.cannotInitialize.bundledLLDB"), shown().last().content)
  }
}
