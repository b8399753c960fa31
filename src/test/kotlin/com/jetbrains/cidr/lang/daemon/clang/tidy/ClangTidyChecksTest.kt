/*
 * Tests clang-tidy's update notice, the dialog that offers new checks, enabling a check for
 * highlighting, and the check options dialog. setUp points idea.home.path at the temporary folder.
 * It then writes an executable shell script where the built-in clang-tidy is looked for, which
 * answers --version, --list-checks and --dump-config with fixed text. tearDown closes every
 * project that open made and recorded, and restores the property.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption
import com.jetbrains.cidr.lang.inspections.ClangTidyChecksOptionsDialog
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode

/** The update check, the new-checks dialog and the check options dialog, over a clang-tidy script in the IDE's home. */
class ClangTidyChecksTest {
  @TempDir
  lateinit var dir: Path

  private val projects = ArrayList<Project>()
  private val home = System.getProperty("idea.home.path")

  @BeforeEach
  fun setUp() {
    // Set before getBuiltinClangTidyPath is asked, so that the script lands under the temporary
    // home.
    System.setProperty("idea.home.path", dir.resolve("home").toString())
    val clangTidy = CommonClangTidyUtil.getBuiltinClangTidyPath().toPath()
    Files.createDirectories(clangTidy.parent)
    // trimMargin drops everything up to each '|', so the script starts with its shebang line.
    Files.writeString(clangTidy, """
      |#!/bin/sh
      |case "$*" in
      |  *--version*) echo "Debian LLVM version 15.0.7";;
      |  *--list-checks*) printf 'Enabled checks:\n    bugprone-a\n    cert-b\n    cert-c\n    clion-misra-c2012-1\n\n';;
      |  *--dump-config*) printf -- "---\nCheckOptions:\n  - key: cert-b.X\n    value: '1'\n  - key: cert-c.Y\n    value: 'on'\n...\n";;
      |esac
      |""".trimMargin())
    clangTidy.toFile().setExecutable(true)
  }

  @AfterEach
  fun tearDown() {
    projects.forEach(ProjectOpener::close)
    // The property is cleared when it was not set before the test.
    if (home != null) System.setProperty("idea.home.path", home) else System.clearProperty("idea.home.path")
  }

  private fun open(name: String): Project = ProjectOpener.open(Files.createDirectories(dir.resolve(name))).also { projects.add(it) }

  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + (this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() }

  @Test
  fun `a newer clang-tidy with new checks is announced once`() {
    val settings = ClangTidySettings.getInstance()
    // The stored state is an older version that knew only one check.
    settings.previousClangTidyVersion = "14.0.6"
    settings.previousClangTidyChecks = setOf("bugprone-a")

    val first = open("first")
    val shown = Notifications.Bus.getShown(first).filter { it.groupId == "Clang-Tidy Updated" }
    // Of the listed checks, cert-b and cert-c are the two new ones; the clion-misra check is not
    // counted.
    assertEquals(listOf("Clang-Tidy Updated: The updated Clang-Tidy has 2 new checks [Review new checks]"),
                 shown.map { n -> "${n.title}: ${n.content} ${n.actions.map { it.templatePresentation.text }}" })
    // After the check, the settings hold the new version and the three ordinary checks, with the
    // clion-misra check kept apart as a MISRA check.
    assertEquals(listOf("15.0.7", setOf("bugprone-a", "cert-b", "cert-c"), setOf("clion-misra-c2012-1")),
                 listOf(settings.previousClangTidyVersion, settings.previousClangTidyChecks, settings.availableMisraChecks))

    val second = open("second")
    // Opening another project must show no further update notice, since the stored version and
    // checks now match clang-tidy's.
    assertEquals(emptyList<Any>(), Notifications.Bus.getShown(second).filter { it.groupId == "Clang-Tidy Updated" && it !in shown })
  }

  @Test
  fun `OK in the new-checks dialog turns the ticked check on`() {
    val inspection = ClangTidyInspection()
    val dialog = InspectionChecksDialog(listOf("cert-err33-c", "cert-dcl58-cpp", "misc-no-recursion"), inspection.clangTidyChecks, "New",
                                        inspection, ClangTidyInspectionDescriptionProvider(), open("checks"))
    val tree = dialog.getContentPane().all().filterIsInstance<CheckboxTree>().single()
    val root = tree.model.root as DefaultMutableTreeNode
    // Checks are grouped under their prefix, giving one cert node for both cert checks and one
    // misc node.
    assertEquals(listOf("cert", "misc"), root.children().toList().map { it.toString() })
    tree.setNodeState(root.depthFirstEnumeration().toList().single { it.toString() == "cert-err33-c" } as CheckedTreeNode, true)
    // Only cert-err33-c is ticked when OK is clicked.
    dialog.getContentPane().all().filterIsInstance<JButton>().single { it.text == "OK" }.doClick()

    val options = CommonClangTidyUtil.getTrimmedOptions(inspection.clangTidyChecks)
    // isDisabled is false only for the ticked check, and the two unticked checks come out
    // disabled.
    assertEquals(listOf(false, true, true), listOf("cert-err33-c", "cert-dcl58-cpp", "misc-no-recursion").map { CommonClangTidyUtil.isDisabled(options, it) })
  }

  @Test
  fun `the next highlighting after a change of the checks runs them`() {
    val project = ClangdTestProject.open(Files.createDirectories(dir.resolve("parse")), mapOf("main.cpp" to
      "#include <cstdio>\nint main() {\n  fopen(\"a\", \"r\");\n  return 0;\n}\n"), checks = true).also { projects.add(it) }
    // main.cpp drops fopen's result, which cert-err33-c reports once it is enabled.
    assertTrue(ClangdTestProject.highlights(project, "main.cpp").none { "cert-err33-c" in it })
    CommonClangTidyUtil.getClangTidyInspection(null, project)!!.enableCheck("cert-err33-c")
    val highlights = ClangdTestProject.highlights(project, "main.cpp")
    // "  fopen" puts the call's name at columns 3 to 8.
    assertTrue("WARNING 3:3-3:8 the value returned by this function should be used [cert-err33-c]" in highlights, highlights.joinToString("\n"))
  }

  @Test
  fun `the check options dialog loads clang-tidy's defaults and gives back what differs from them`() {
    val dialog = ClangTidyChecksOptionsDialog(JPanel(), listOf(ClangTidyCheckOption("custom.Z", "5")), open("options"))
    val table = dialog.getContentPane().all().filterIsInstance<JBTable>().single()
    val deadline = System.currentTimeMillis() + 10_000
    // The defaults come from clang-tidy's --dump-config and fill the table later, so the test
    // polls every 20 ms, for up to ten seconds, until three rows are there.
    while (table.rowCount < 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    val rows = (0 until table.rowCount).associate { table.getValueAt(it, 0) to it }
    assertEquals(setOf("cert-b.X", "cert-c.Y", "custom.Z"), rows.keys)
    // cert-c.Y shows clang-tidy's default "on".
    assertEquals("on", table.getValueAt(rows["cert-c.Y"]!!, 1))

    table.setValueAt("2", rows["cert-b.X"]!!, 1)
    // Only options that differ from the defaults come back. These are cert-b.X, changed from '1'
    // to "2", and custom.Z, which has no default, while cert-c.Y stays at its default and is left
    // out.
    assertEquals(mapOf("cert-b.X" to "2", "custom.Z" to "5"), dialog.resultCheckOptions.associate { it.optionName to it.optionValue })
  }
}
