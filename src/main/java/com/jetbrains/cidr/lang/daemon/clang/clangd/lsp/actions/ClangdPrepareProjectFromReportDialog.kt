/*
 * A dialog with three labeled text fields in a two-column grid: report archive, destination
 * folder, and a project name defaulting to "clangd_report". The properties read the fields on
 * demand, trimmed, so callers read them after the dialog closes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** Asks for a clangd report archive (as is), the folder to make the project in and the project's name. */
class ClangdPrepareProjectFromReportDialog(project: Project) : DialogWrapper(project) {
  private val reportField = JTextField(40)
  private val extractField = JTextField(40)
  private val nameField = JTextField("clangd_report", 40)

  /**
   * Only trimmed; empty when nothing was entered, as nothing here checks the input.
   */
  val reportPath: String get() = reportField.text.trim()
  val extractPath: String get() = extractField.text.trim()
  val projectName: String get() = nameField.text.trim()

  init {
    title = ClangdBundle.message("clangd.extract.report.title")
    // init builds the panel through createCenterPanel, so the fields above must already exist,
    // which property initializers ensure.
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(GridBagLayout()).apply {
    val rows = listOf("clangd.extract.report.path" to reportField, "clangd.extract.report.destination" to extractField,
                      "clangd.extract.report.name" to nameField)
    // The row index sets gridy: labels sit in column 0, anchored west with an 8-pixel right gap,
    // and fields stretch across column 1.
    for ((row, labelAndField) in rows.withIndex()) {
      val (key, field) = labelAndField
      add(JLabel(ClangdBundle.message(key)).apply { labelFor = field },
          GridBagConstraints().apply { gridy = row; anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 8) })
      add(field, GridBagConstraints().apply { gridx = 1; gridy = row; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
    }
  }
}
