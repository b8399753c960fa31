package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentStore
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.ui.CollectionListModel
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JList

/**
 * Drives the debugger Data Views settings page through its Swing tree. Controls are found by
 * bundle text or by type and then clicked. The page is applied, reset or saved, and the outcome is
 * read back from the live settings objects and from fresh instances loaded from the temporary
 * config folder.
 */
class CidrDebuggerDataViewsConfigurableTest {
  @TempDir
  lateinit var configDir: Path

  @BeforeEach
  fun setUp() {
    // Each test gets its own config path, so saved component state lands in the temporary folder
    // and is deleted with it.
    System.setProperty("idea.config.path", configDir.toString())
  }

  @AfterEach
  fun tearDown() {
    System.clearProperty("idea.config.path")
  }

  /**
   * Walks the tree depth first, yielding each component before its descendants; a component that
   * is not a container yields only itself.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + (this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() }

  /**
   * Returns the first T in that walk that meets predicate; first throws NoSuchElementException if
   * none does.
   */
  private inline fun <reified T : Component> Component.find(predicate: (T) -> Boolean = { true }): T =
    all().filterIsInstance<T>().first(predicate)

  private fun Component.checkBox(key: String): JCheckBox = find { it.text == message(key) }

  @Test
  fun `settings page found by id applies to the stored debugger settings`() {
    val settings = CidrDebuggerSettings.getInstance()
    // The page is found by id rather than built, so it edits the shared application settings
    // instance.
    val page = ShowSettingsUtil.findConfigurable("Debugger.ObjectiveC")!!
    val component = page.createComponent()!!
    val box = component.checkBox("debug.settings.showFrameModule.checkbox")
    val before = settings.isShowFrameModuleName
    box.doClick()
    page.apply()
    ComponentStore.save()
    assertEquals(!before, settings.isShowFrameModuleName)

    // Loading into a new instance after save checks that the change reached stored state, not just
    // the live object.
    val reloaded = CidrDebuggerSettings()
    ComponentStore.load(reloaded, ApplicationManager.getApplication())
    assertEquals(!before, reloaded.isShowFrameModuleName)
    // Puts the shared flag back so later tests start from its original value.
    settings.isShowFrameModuleName = before
  }

  @Test
  fun `reset restores the controls and isModified follows them`() {
    val settings = CidrDebuggerSettings()
    val page = CidrDebuggerDataViewsConfigurable(settings)
    val component = page.createComponent()
    val hex = component.checkBox("debug.settings.enableHexNumberFormatting.checkbox")
    // find returns the first JComboBox in the tree, which these tests treat as the natvis
    // diagnostics level control.
    val level = component.find<JComboBox<*>>()
    assertFalse(page.isModified())

    hex.doClick()
    assertTrue(page.isModified())
    // A second click undoes the first, so isModified must compare the controls against settings,
    // not merely note that a click happened.
    hex.doClick()
    assertFalse(page.isModified())

    hex.doClick()
    level.selectedItem = LLDBNatvisDiagnosticsLevel.VERBOSE
    // Two controls are changed before reset, so reset must restore both of them from settings.
    page.reset()
    assertEquals(settings.isHexFormattingEnabled, hex.isSelected)
    assertEquals(settings.lldbNatvisDiagnosticsLevel, level.selectedItem)
    assertFalse(page.isModified())
  }

  @Test
  fun `natvis sub-options are disabled while the natvis box is off`() {
    val component = CidrDebuggerDataViewsConfigurable(CidrDebuggerSettings()).createComponent()
    val natvis = component.checkBox("debug.settings.enableLLDBNatvisRenderers.checkbox")
    val level = component.find<JComboBox<*>>()
    val folders = component.find<JList<*>>()
    assertFalse(natvis.isSelected)
    // A fresh settings object has natvis off, which must keep both the level box and the folder
    // list disabled.
    assertFalse(level.isEnabled || folders.isEnabled)
    natvis.doClick()
    assertTrue(level.isEnabled && folders.isEnabled)
  }

  @Test
  fun `a natvis folder added to the list is stored in NatvisSettings`() {
    val natvisSettings = NatvisSettings.getInstance()
    val page = CidrDebuggerDataViewsConfigurable(CidrDebuggerSettings())
    @Suppress("UNCHECKED_CAST")
    val model = page.createComponent().find<JList<*>>().model as CollectionListModel<Path>
    val folder = configDir.resolve("natvis")
    model.add(folder)
    assertTrue(page.isModified())
    page.apply()
    ComponentStore.save()
    assertEquals(listOf(folder), natvisSettings.searchPaths)

    val reloaded = NatvisSettings()
    ComponentStore.load(reloaded, ApplicationManager.getApplication())
    assertEquals(listOf(folder), reloaded.searchPaths)
    // Clears the shared search paths so later tests start with none.
    natvisSettings.searchPaths = emptyList()
  }
}
