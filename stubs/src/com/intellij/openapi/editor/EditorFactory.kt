// Stand-in for the IntelliJ Platform's editors: an Editor shows a document of a project; EditorFactory knows the open ones.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

interface Editor {
  val document: Document
  val project: Project?
}

class EditorFactory {
  /** The open editors. */
  val allEditors: MutableList<Editor> = CopyOnWriteArrayList()

  fun editors(document: Document): Stream<Editor> = allEditors.stream().filter { it.document === document }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
