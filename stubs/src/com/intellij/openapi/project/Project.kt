// Stand-in for the IntelliJ Platform's Project: a directory opened in the IDE, with its own services.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

interface Project : ComponentManager, UserDataHolder {
  fun getName(): String
  fun getBasePath(): String?
  fun isOpen(): Boolean
  fun isDefault(): Boolean = false
}

class ProjectImpl(val baseDir: Path) : ComponentManagerImpl(PluginXml.projectServices), Project,
                                         UserDataHolder by UserDataHolderBase() {
  override fun getName(): String = baseDir.fileName.toString()
  /**
   * On Windows this path has backslashes; the platform's base path always uses forward slashes.
   */
  override fun getBasePath(): String = baseDir.toString()
  override fun isOpen(): Boolean = !isDisposed
  override fun toString(): String = "Project(name=${getName()}, path=$baseDir)"
}
