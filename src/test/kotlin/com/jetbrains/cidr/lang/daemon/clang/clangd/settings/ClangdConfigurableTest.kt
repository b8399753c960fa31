/*
 * Tests the clangd settings page: how apply and reset work against ClangdSettings, and how applied
 * settings change clangd's highlights. showPage finds the page by its ID and builds its component.
 * It then takes every check box, in the page's order, and the page's one text field. The tests
 * change these before calling apply or reset.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JTextField

class ClangdConfigurableTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project
  private lateinit var page: SearchableConfigurable
  /** Show errors, clang-tidy, navigation, clangd completion, namespaces, parameter info, in the page's order. */
  private lateinit var boxes: List<JCheckBox>
  private lateinit var flags: JTextField

  @AfterEach
  fun close() = ProjectOpener.close(project)

  /**
   * Yields the component followed, depth first, by all of its descendants.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + (this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() }

  private fun showPage() {
    page = ShowSettingsUtil.findConfigurable(ClangdConfigurable.ID, project)!!
    val component = page.createComponent()!!
    boxes = component.all().filterIsInstance<JCheckBox>().toList()
    flags = component.all().filterIsInstance<JTextField>().single()
  }

  @Test
  fun `apply stores each check box and the flags, and reset shows them again`() {
    project = ProjectOpener.open(dir)
    val settings = ClangdSettings.getInstance(project)!!
    showPage()
    // By default every option is on except completing in namespaces by default.
    assertEquals(listOf(true, true, true, true, false, true), boxes.map { it.isSelected })
    boxes.reversed().forEach { it.doClick() } // namespaces before completion, which disables it when off
    flags.text = "-DFROM_PAGE"
    assertTrue(page.isModified())
    page.apply()
    // After the clicks, each stored value is the opposite of its default.
    assertEquals(listOf(false, false, false, false, true, false),
                 listOf(settings.isClangdShowErrors, settings.isClangTidyViaClangd, settings.isNavigationViaClangd,
                        settings.completionType == ClangdSettings.CompletionType.Clangd, settings.isCompleteInNamespacesByDefault,
                        settings.isParameterInfoViaClangd))
    assertEquals("-DFROM_PAGE", settings.clangFlags)
    // After apply, the page matches the stored settings and reports no change.
    assertFalse(page.isModified())

    // The boxes are flipped through isSelected rather than doClick, and the flags are cleared, so
    // that reset has something to undo.
    boxes.forEach { it.isSelected = !it.isSelected }
    flags.text = ""
    assertTrue(page.isModified())
    page.reset()
    // reset shows the stored settings again and drops the unapplied changes.
    assertEquals(listOf(false, false, false, false, true, false), boxes.map { it.isSelected })
    assertEquals("-DFROM_PAGE", flags.text)
    assertFalse(page.isModified())
  }

  @Test
  fun `with show errors turned off on the page, clangd's error is no longer highlighted`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to "int main() {\n  return undeclared;\n}\n"))
    assertEquals(listOf("ERROR 2:10-2:20 Use of undeclared identifier 'undeclared'"), ClangdTestProject.highlights(project, "main.cpp"))
    showPage()
    // The first box is show errors.
    boxes[0].doClick()
    page.apply()
    assertEquals(emptyList<String>(), ClangdTestProject.highlights(project, "main.cpp"))
  }

  @Test
  fun `a flag added on the page reaches the compile command that clangd parses the file with`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to "#ifndef FROM_SETTINGS\n#error no flag\n#endif\nint main() { return 0; }\n"))
    // Before the flag exists the #error fires; "error" after the hash spans columns 2 to 7.
    assertEquals(listOf("ERROR 2:2-2:7 No flag"), ClangdTestProject.highlights(project, "main.cpp"))
    showPage()
    flags.text = "-DFROM_SETTINGS"
    page.apply()
    // With FROM_SETTINGS defined, the #error line is skipped and nothing is highlighted.
    assertEquals(emptyList<String>(), ClangdTestProject.highlights(project, "main.cpp"))
  }
}
