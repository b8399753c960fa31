package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** Asks for a clangd report archive (as is), the folder to make the project in and the project's name. */
class ClangdPrepareProjectFromReportDialog(project: Project) : DialogWrapper(project) {
  private val reportField = JTextField(40)
  private val extractField = JTextField(40)
  private val nameField = JTextField("clangd_report", 40)

  val reportPath: String get() = reportField.text.trim()
  val extractPath: String get() = extractField.text.trim()
  val projectName: String get() = nameField.text.trim()

  init {
    title = ClangdBundle.message("clangd.extract.report.title")
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(GridLayout(0, 2, 8, 4)).apply {
    for ((key, field) in listOf("clangd.extract.report.path" to reportField, "clangd.extract.report.destination" to extractField,
                                "clangd.extract.report.name" to nameField)) {
      add(JLabel(ClangdBundle.message(key)).apply { labelFor = field })
      add(field)
    }
  }
}
