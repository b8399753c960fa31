// Stand-in for the IntelliJ Platform's FileEditorManager: the project's editor windows, side by side, each showing
// files in editors. An editor opened is printed: its window, file, line and first lines.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import javax.swing.JComponent
import javax.swing.JTextArea

interface FileEditor {
  val file: VirtualFile
  val component: JComponent
}

open class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val line: Int = 0, val column: Int = 0) :
  Navigatable

class FileEditorManager {
  /** The editor windows, in their order on the screen. */
  val windows: MutableList<EditorWindow> = ArrayList()
  var currentWindow: EditorWindow? = null

  /** Shows the file in the window that has it open, else opens it in the current window. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> = synchronized(this) {
    val open = windows.firstNotNullOfOrNull { window -> window.editors.find { it.file == descriptor.file }?.let { window to it } }
    if (open != null) {
      if (focusEditor) currentWindow = open.first
      return listOf(open.second)
    }
    val window = currentWindow ?: EditorWindow(this).also { windows.add(it); currentWindow = it }
    // The column is ignored and the line is only printed; the platform moves the caret there.
    return listOf(window.open(descriptor.file, descriptor.line))
  }

  /** An editor of the file: the document's text in a text area. */
  internal fun createEditor(file: VirtualFile): FileEditor = object : FileEditor {
    override val file = file
    // The text is copied when the editor opens; the platform's editors follow the document.
    override val component: JComponent = JTextArea(FileDocumentManager.getInstance().getDocument(file)?.getText())
  }

  internal fun print(window: EditorWindow, editor: FileEditor, line: Int, how: String) {
    val text = (editor.component as JTextArea).text.lines()
    println("[editor ${windows.indexOf(window) + 1}$how] ${editor.file.path}:${line + 1}")
    text.take(FIRST_LINES).forEachIndexed { i, s -> println("  %4d  %s".format(i + 1, s)) }
    if (text.size > FIRST_LINES) println("  ...")
  }

  companion object {
    private const val FIRST_LINES = 8

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
