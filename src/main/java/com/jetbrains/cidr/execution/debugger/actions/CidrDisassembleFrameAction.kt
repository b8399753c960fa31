/*
 * Provides a debugger action that shows the current stack frame's disassembly beside its source
 * code, and decides which actions win a shared shortcut inside the Debug tool window. The action
 * is visible only when the session runs a CIDR debug process, and it is enabled only when there is
 * also a current frame. When it runs, it opens the frame's source without focus and splits that
 * editor window to hold the disassembly file. It then opens the disassembly position with focus.
 * As an ActionPromoter, it keeps only itself in the frames list; elsewhere it ranks copy-watch and
 * EOF actions ahead of itself.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.actions.EOFAction
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorWindowHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ComponentUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import com.intellij.xdebugger.impl.frame.XDebuggerFramesList
import com.intellij.xdebugger.impl.frame.actions.XCopyWatchAction
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.jetbrains.cidr.execution.debugger.getCidrCurrentStackFrame
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import javax.swing.SwingConstants

class CidrDisassembleFrameAction: AnAction(), ActionPromoter, DumbAware {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Visibility and enablement are split, so sessions without a CIDR debug process hide the action
   * entirely, while a CIDR session with no current frame shows it greyed out.
   */
  override fun update(e: AnActionEvent) {
    val session = DebuggerUIUtil.getSession(e)
    val process = session?.getCidrDebugProcess()
    e.presentation.isVisible = process != null
    e.presentation.isEnabled = process != null && session.getCidrCurrentStackFrame() != null
  }

  /**
   * Does nothing if there is no session or no current frame.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val session = DebuggerUIUtil.getSession(e) ?: return
    val project = session.project
    val frame = session.getCidrCurrentStackFrame() ?: return

    val sourcePosition = frame.sourcePosition
    val disasmPosition = frame.disasmPosition

    val fileEditorManager = FileEditorManager.getInstance(project)
    if (sourcePosition != null) {
      val sourceFileDescriptor = createOpenFileDescriptor(project, sourcePosition)
      // The source editor is opened with focus set to false so that focus ends up on the
      // disassembly editor opened last.
      val fileEditors = fileEditorManager.openEditor(sourceFileDescriptor, false)
      val sourceEditorWindow = findEditorWindow(fileEditors)
      // When no source position exists or no enclosing window is found, no split happens and the
      // disassembly opens in the current editor window alone.
      if (sourceEditorWindow != null) {
        // show the disassembly next to the source editor
        sourceEditorWindow.split(SwingConstants.VERTICAL, false, disasmPosition.file, true)
      }
    }

    // Opening the disassembly descriptor after the split places its caret at the frame's
    // disassembly position and gives that editor focus.
    val disasmFileDescriptor = createOpenFileDescriptor(project, disasmPosition)
    fileEditorManager.openEditor(disasmFileDescriptor, true)
  }

  /**
   * Walks up the Swing parents of each editor's component and returns the window of the first
   * EditorWindowHolder found, or null for an empty list or when no editor sits in a holder.
   */
  private fun findEditorWindow(fileEditors: List<FileEditor>): EditorWindow? {
    for (fileEditor in fileEditors) {
      val editorHolder = ComponentUtil.getParentOfType(EditorWindowHolder::class.java, fileEditor.component)
      if (editorHolder != null) {
        return editorHolder.editorWindow
      }
    }
    return null
  }

  /**
   * Tries three sources in order: the position itself if it is already a descriptor, then the
   * navigatable it creates, and then a descriptor built by XDebuggerUtilImpl.
   */
  private fun createOpenFileDescriptor(project: Project, position: XSourcePosition): OpenFileDescriptor {
    return position as? OpenFileDescriptor
           ?: position.createNavigatable(project) as? OpenFileDescriptor
           ?: XDebuggerUtilImpl.createOpenFileDescriptor(project, position)
  }

  /**
   * Returns an empty list, which promotes nothing, unless there is a project, the Debug tool
   * window is active and no debugger tree nodes are selected.
   */
  override fun promote(actions: MutableList<out AnAction>, context: DataContext): List<AnAction> {
    val project = CommonDataKeys.PROJECT.getData(context) ?: return emptyList()
    if (ToolWindowManager.getInstance(project).activeToolWindowId != ToolWindowId.DEBUG) return emptyList()
    val selectedNodes = XDebuggerTree.getSelectedNodes(context)
    if (!selectedNodes.isEmpty()) return emptyList()

    val contextComponent = context.getData(PlatformDataKeys.CONTEXT_COMPONENT)

    // in the frames list only this action is kept
    if (ComponentUtil.getParentOfType(XDebuggerFramesList::class.java, contextComponent) != null) {
      return listOf(this)
    }

    // The result holds only XCopyWatchAction and EOFAction instances, in that order, followed by
    // this action, so other candidates are not promoted.
    val copyActions = actions.filterIsInstance<XCopyWatchAction>()
    val eofActions = actions.filterIsInstance<EOFAction>()
    // copy and EOF actions first, this action in the end
    return copyActions + eofActions + this
  }
}
