// Stand-in for the IntelliJ Platform's line breakpoints: a file and a line (0-based), kept by the breakpoint manager.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class XLineBreakpoint(val file: VirtualFile, val line: Int)

class XBreakpointManager {
  val lineBreakpoints: MutableList<XLineBreakpoint> = CopyOnWriteArrayList()

  fun addLineBreakpoint(file: VirtualFile, line: Int): XLineBreakpoint = XLineBreakpoint(file, line).also { lineBreakpoints.add(it) }
}
