/*
 * Links one frame of a debugged thread to two positions the IDE can open: the source line the
 * debugger reports, and a line in a disassembly that is written to a file under the IDE's system
 * directory. Each position is computed once, on first access, and kept.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import java.nio.file.Files

/**
 * A frame of a thread of the debugged process.
 */
class CidrStackFrame(val process: CidrDebugProcess, val thread: LLThread, val frame: LLFrame) : XStackFrame() {
  override val sourcePosition: XSourcePosition? by lazy {
    frame.file?.let { LocalFileSystem.getInstance().findFileByPath(it) }?.let { XSourcePositionImpl.create(it, frame.line - 1) }
  }

  /** The frame's disassembly from the debugger, in a file, at the line of the frame's instruction. */
  val disasmPosition: XSourcePosition by lazy {
    val text = process.debuggerCommandExecutor.submit { it.disassemble(thread, frame) }.join()
    // Each run of non-word characters becomes one underscore, so a function named
    // std::vector<int>::at gives std_vector_int_at.disasm.
    val name = (frame.function ?: "frame").replace(Regex("\\W+"), "_").trim('_') + ".disasm"
    val path = Files.createDirectories(PathManager.getSystemDir().resolve("cidr.debugger.disasm")).resolve(name)
    Files.writeString(path, text)
    // The line starting with "->" is taken as the current instruction; with no such line
    // indexOfFirst gives -1, and coerceAtLeast turns that into 0, the first line.
    XSourcePositionImpl.create(LocalFileSystem.getInstance().findFileByNioFile(path)!!, text.lines().indexOfFirst { it.startsWith("->") }.coerceAtLeast(0))
  }
}
