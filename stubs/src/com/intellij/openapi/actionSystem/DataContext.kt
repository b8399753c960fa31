// Stand-in for the IntelliJ Platform's data context: the data a gesture hands to an action, by key.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

interface DataContext {
  /**
   * This stub looks data up by key only; the platform's interface also answers by the key's name
   * string.
   */
  fun <T> getData(key: DataKey<T>): T?

  companion object {
    /** A context that holds the given values. */
    @JvmStatic
    fun of(values: Map<DataKey<*>, Any?>): DataContext = object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <T> getData(key: DataKey<T>): T? = values[key] as T?
    }
  }
}

class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  override fun toString(): String = name

  companion object {
    private val keys = HashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = synchronized(keys) { keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T> }
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField val PSI_FILE: DataKey<PsiFile> = DataKey.create("psi.File")
}

object PlatformDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<java.awt.Component> = DataKey.create("contextComponent")
}
