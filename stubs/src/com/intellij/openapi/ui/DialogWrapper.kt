// Stand-in for the IntelliJ Platform's DialogWrapper: the subclass's center panel above OK and Cancel, shown in a modal
// JDialog. Enter or Ctrl+Enter is OK, Escape is Cancel. The launcher prints the dialog when it opens and when it closes.
package com.intellij.openapi.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.HeadlessException
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

abstract class DialogWrapper private constructor(private val parent: Component?, private val project: Project?) {
  constructor(project: Project?) : this(null, project)

  /**
   * canBeParent is ignored here; on the platform it says whether other dialogs may use this one as
   * their parent.
   */
  constructor(project: Project?, canBeParent: Boolean) : this(null, project)

  /**
   * Here too canBeParent is ignored.
   */
  constructor(parent: Component, canBeParent: Boolean) : this(parent, null)

  private val disposable = Disposer.newDisposable("DialogWrapper")
  private val contentPane = JPanel(BorderLayout())
  private var dialog: JDialog? = null
  private var exitCode = CANCEL_EXIT_CODE

  var title: String = ""
    set(value) {
      field = value
      dialog?.title = value
    }

  /** Whether the dialog was closed with OK. */
  val isOK: Boolean get() = exitCode == OK_EXIT_CODE

  /** The subclass's panel, made by [init]. */
  var contentPanel: JComponent? = null
    private set

  protected abstract fun createCenterPanel(): JComponent?

  /** Builds the dialog's content: the center panel above the OK and Cancel buttons. */
  protected fun init() {
    contentPanel = createCenterPanel()?.also { contentPane.add(it, BorderLayout.CENTER) }
    contentPane.border = BorderFactory.createEmptyBorder(10, 10, 0, 10)
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    buttons.add(JButton("OK").apply { addActionListener { doOKAction() } })
    buttons.add(JButton("Cancel").apply { addActionListener { doCancelAction() } })
    contentPane.add(buttons, BorderLayout.SOUTH)
    contentPane.registerKeyboardAction({ doOKAction() }, KeyStroke.getKeyStroke("ctrl ENTER"), JComponent.WHEN_IN_FOCUSED_WINDOW)
    contentPane.registerKeyboardAction({ doCancelAction() }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
    if (project != null) DataManager.registerDataProvider(contentPane) { if (it == CommonDataKeys.PROJECT.name) project else null }
  }

  /** The dialog's content with its buttons. */
  fun getContentPane(): JComponent = contentPane

  fun getDisposable(): Disposable = disposable

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog?.dispose()
    dispose()
  }

  protected open fun dispose() = Disposer.dispose(disposable)

  /** Shows the dialog and waits until it is closed; in tests, [testAnswer] answers it instead. */
  fun show() {
    testAnswer?.let { answer ->
      if (answer(this)) doOKAction() else doCancelAction()
      return
    }
    if (GraphicsEnvironment.isHeadless()) throw HeadlessException("a dialog needs a display")
    ApplicationManager.getApplication().invokeAndWait {
      val window = JDialog(parent?.let { SwingUtilities.getWindowAncestor(it) }, title, java.awt.Dialog.ModalityType.APPLICATION_MODAL)
      dialog = window
      window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
      window.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = doCancelAction()
      })
      window.contentPane.add(contentPane)
      window.rootPane.defaultButton = (contentPane.getComponent(contentPane.componentCount - 1) as JPanel).getComponent(0) as JButton
      window.pack()
      window.setLocationRelativeTo(parent)
      println("[dialog] $title")
      ShowSettingsUtil.print(contentPane, "  ")
      window.isVisible = true
      println("[dialog] $title: ${if (isOK) "OK" else "Cancel"}")
      if (isOK) ShowSettingsUtil.print(contentPane, "  ")
    }
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1

    /** Set by tests, as the platform's test dialogs are: gets each dialog shown and gives true for OK. */
    @JvmStatic
    var testAnswer: ((DialogWrapper) -> Boolean)? = null
  }
}
