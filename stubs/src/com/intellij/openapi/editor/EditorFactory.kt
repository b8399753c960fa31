// Stand-in for the IntelliJ Platform's editors: an Editor shows a document of a project, with its caret and colour
// scheme; its highlights are the document's (see BackgroundUpdateHighlightersUtil). EditorFactory knows the open ones.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

interface Editor {
  val document: Document
  val project: Project?
  val caretOffset: Int get() = 0
  val colorsScheme: EditorColorsScheme get() = EditorColorsManager.getInstance().globalScheme
}

class EditorImpl(override val document: Document, override val project: Project?) : Editor {
  @Volatile override var caretOffset: Int = 0
}

class EditorFactory {
  /** The open editors. */
  val allEditors: MutableList<Editor> = CopyOnWriteArrayList()

  fun editors(document: Document): Stream<Editor> = allEditors.stream().filter { it.document === document }

  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project).also { allEditors.add(it) }

  fun releaseEditor(editor: Editor) {
    allEditors.remove(editor)
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
