// Stand-in for the IntelliJ Platform's XDebuggerUtilImpl and XSourcePositionImpl: a source position in a file, and
// the descriptor that opens it.
package com.intellij.xdebugger.impl

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XSourcePosition

class XSourcePositionImpl private constructor(override val file: VirtualFile, override val line: Int) : XSourcePosition {
  override fun createNavigatable(project: Project): Navigatable = XDebuggerUtilImpl.createOpenFileDescriptor(project, this)

  companion object {
    @JvmStatic
    fun create(file: VirtualFile, line: Int): XSourcePositionImpl = XSourcePositionImpl(file, line)
  }
}

object XDebuggerUtilImpl {
  @JvmStatic
  fun createOpenFileDescriptor(project: Project, position: XSourcePosition): OpenFileDescriptor =
    OpenFileDescriptor(project, position.file, position.line)
}
