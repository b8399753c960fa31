// Stand-in for the IntelliJ Platform's XDebuggerUtilImpl and XSourcePositionImpl: a source position in a file, and
// the descriptor that opens it; the views of the debug sessions rebuilt.
package com.intellij.xdebugger.impl

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XDebuggerManager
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

  /** Rebuilds the views of the project's debug session, or of all open projects' sessions. */
  @JvmStatic
  fun rebuildAllSessionsViews(project: Project?) {
    for (open in project?.let { arrayOf(it) } ?: ProjectManager.getInstance().getOpenProjects()) {
      XDebuggerManager.getInstance(open).currentSession?.takeUnless { it.isStopped }?.rebuildViews()
    }
  }
}
