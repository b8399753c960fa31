// The launcher's `action ID [FILE]`, `notifications` and `notify N ACTION`: performs a registered action as a menu
// item would, with the project (and the file, its editor and PsiFile; the debug session and its selected threads) in the
// data context; lists the notifications shown, numbered from 1, and invokes one of their actions by its text.
package com.intellij.idea

import com.intellij.notification.NotificationAction
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.frame.XThreadsView
import javax.swing.SwingUtilities

object ActionCommand {
  /** The data of the gesture: the project, the file with its editor when one is named, and the debug session if one runs. */
  fun dataContext(project: Project, path: String?): DataContext {
    val values = HashMap<DataKey<*>, Any?>()
    values[CommonDataKeys.PROJECT] = project
    if (path != null) {
      val file = OpenFileCommand.file(project, path)
      values[CommonDataKeys.VIRTUAL_FILE] = file
      values[CommonDataKeys.PSI_FILE] = PsiManager.getInstance(project).findFile(file)
      FileDocumentManager.getInstance().getDocument(file)?.let { values[CommonDataKeys.EDITOR] = OpenFileCommand.editor(project, it) }
    }
    XDebuggerManager.getInstance(project).currentSession?.takeUnless { it.isStopped }?.let { session ->
      values[XDebugSession.DATA_KEY] = session
      values[XThreadsView.SELECTED_STACKS] = DebugCommands.selectedStacks(session)
    }
    return DataContext.of(values)
  }

  /** Updates the action and performs it if it is enabled, on the event thread as a menu does. */
  fun perform(action: AnAction, dataContext: DataContext) {
    val event = AnActionEvent.createEvent(action, dataContext)
    SwingUtilities.invokeAndWait {
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
      else println("${event.presentation.text ?: action.javaClass.simpleName} is not available here")
    }
  }

  fun run(project: Project, id: String, path: String?) {
    val action = ActionManager.getInstance().getAction(id) ?: throw IllegalArgumentException("no action $id")
    perform(action, dataContext(project, path))
  }

  fun list(project: Project) {
    Notifications.Bus.getShown(project).forEachIndexed { i, notification -> println("${i + 1}. $notification") }
  }

  fun notify(project: Project, number: Int, text: String) {
    val notification = Notifications.Bus.getShown(project).getOrNull(number - 1) ?: throw IllegalArgumentException("no notification $number")
    val action = notification.actions.find { it.templatePresentation.text == text } ?: throw IllegalArgumentException("no action '$text'")
    val context = dataContext(project, null)
    if (action is NotificationAction) SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent.createEvent(action, context), notification) }
    else perform(action, context)
  }
}
