// Stand-in for the IntelliJ Platform's XSourcePosition: a line (0-based) in a file, for the debugger.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val file: VirtualFile
  val line: Int

  fun createNavigatable(project: Project): Navigatable
}
