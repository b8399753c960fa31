// Stand-in for the IntelliJ Platform's editor window: a panel of open file editors; split, it opens a file in a new
// window beside itself.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JPanel
import javax.swing.SwingConstants

interface EditorWindowHolder {
  val editorWindow: EditorWindow
}

class EditorWindow(private val manager: FileEditorManager) {
  val editors: MutableList<FileEditor> = ArrayList()
  private val panel = object : JPanel(), EditorWindowHolder {
    override val editorWindow: EditorWindow get() = this@EditorWindow
  }

  internal fun open(file: VirtualFile, line: Int, how: String = ""): FileEditor {
    val editor = manager.createEditor(file)
    editors.add(editor)
    panel.add(editor.component)
    manager.print(this, editor, line, how)
    return editor
  }

  /**
   * Opens the file in the window beside this one, [orientation] being SwingConstants.VERTICAL or HORIZONTAL: a new window,
   * or with [forceSplit] false, the one already beside it.
   */
  fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean): EditorWindow? {
    if (virtualFile == null) return null
    val window = synchronized(manager) {
      val index = manager.windows.indexOf(this) + 1
      (manager.windows.getOrNull(index).takeUnless { forceSplit } ?: EditorWindow(manager).also { manager.windows.add(index, it) })
        .also { if (focusNew) manager.currentWindow = it }
    }
    // The orientation only changes the printed text; the platform lays the windows out by it.
    val how = if (orientation == SwingConstants.VERTICAL) "vertically" else "horizontally"
    if (window.editors.none { it.file == virtualFile }) window.open(virtualFile, 0, ", split $how beside ${manager.windows.indexOf(this) + 1}")
    return window
  }
}
