// Stand-in for the IntelliJ Platform's DialogWrapper: a modal JDialog with the subclass's panel, OK and Cancel (or Escape).
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.HeadlessException
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.KeyStroke

abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") project: Project?) {
  var title: String = ""
  /** Whether the dialog was closed with OK. */
  var isOK: Boolean = false
    private set
  /** The panel of the dialog, made by [init]. */
  var contentPanel: JComponent? = null
    private set

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    contentPanel = createCenterPanel()
  }

  /** Shows the dialog and waits until it is closed; in tests, [testAnswer] answers it instead. */
  fun show() {
    testAnswer?.let { answer ->
      isOK = answer(this)
      return
    }
    if (GraphicsEnvironment.isHeadless()) throw HeadlessException("a dialog needs a display")
    ApplicationManager.getApplication().invokeAndWait {
      val dialog = JDialog(null as Frame?, title, true)
      val ok = JButton("OK").apply { addActionListener { isOK = true; dialog.dispose() } }
      val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        add(ok)
        add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
      }
      contentPanel?.let { dialog.contentPane.add(it.apply { border = BorderFactory.createEmptyBorder(10, 10, 0, 10) }, BorderLayout.CENTER) }
      dialog.contentPane.add(buttons, BorderLayout.SOUTH)
      dialog.rootPane.defaultButton = ok
      dialog.rootPane.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
      dialog.pack()
      dialog.setLocationRelativeTo(null)
      dialog.isVisible = true
    }
  }

  companion object {
    /** Set by tests, as the platform's test dialogs are: gets each dialog shown and gives true for OK. */
    @JvmStatic
    var testAnswer: ((DialogWrapper) -> Boolean)? = null
  }
}
