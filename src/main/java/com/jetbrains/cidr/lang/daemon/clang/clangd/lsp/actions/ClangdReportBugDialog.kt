/*
 * Modal dialog with one radio button per collect option and a check box for sending the report as
 * an error report. The caller reads the chosen option and the check box state after the dialog
 * closes. The buttons are built once in the field map, so the panel that init() builds through
 * createCenterPanel holds the same instances the getters read.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import java.awt.GridLayout
import java.awt.event.KeyEvent
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

/** Asks what a clangd bug report holds, and whether it goes as an error report instead of into a file. */
class ClangdReportBugDialog(project: Project) : DialogWrapper(project) {
  /**
   * Each option carries the bundle key of its label and the mnemonic key of its button.
   */
  enum class CollectOption(val key: String, val mnemonic: Int) {
    AS_IS("clangd.report.bug.as.is", KeyEvent.VK_A),
    PREPROCESSED("clangd.report.bug.preprocessed", KeyEvent.VK_P),
    PREPROCESSED_AND_OBFUSCATED("clangd.report.bug.preprocessed.obfuscated", KeyEvent.VK_O),
  }

  /**
   * associateWith keeps enum order (AS_IS, PREPROCESSED, then the last option), which is also the
   * order the buttons appear in the panel.
   */
  private val optionButtons = CollectOption.entries.associateWith { option ->
    JRadioButton(ClangdBundle.message(option.key)).apply { setMnemonic(option.mnemonic) }
  }
  private val sendAsExceptionBox = JCheckBox(ClangdBundle.message("clangd.report.bug.send.as.error")).apply { setMnemonic(KeyEvent.VK_S) }

  val selectedOption: CollectOption
    get() = optionButtons.entries.first { it.value.isSelected }.key

  val sendAsException: Boolean
    get() = sendAsExceptionBox.isSelected

  init {
    title = ClangdBundle.message("clangd.report.bug.title")
    // The last option is preselected, so the dialog always opens with a choice made.
    optionButtons.getValue(CollectOption.PREPROCESSED_AND_OBFUSCATED).isSelected = true
    // DialogWrapper.init() runs after the title and the default are set; it is what calls
    // createCenterPanel.
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(GridLayout(0, 1)).apply {
    add(JLabel(ClangdBundle.message("clangd.report.bug.collect")))
    val group = ButtonGroup()
    // Putting every button in one ButtonGroup makes them mutually exclusive. The single-column
    // grid stacks the label, the buttons and the check box.
    for (button in optionButtons.values) {
      group.add(button)
      add(button)
    }
    add(sendAsExceptionBox)
  }
}
