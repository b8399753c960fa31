/*
 * Notification action that, once clicked, expires its notification and opens or imports the
 * project folder at the path it was created with. The text given to the constructor becomes the
 * action's label.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The action of the "project prepared" notification: opens the project made from the report. */
class ClangdPrepareProjectFromReportOpenProjectAction(private val projPath: Path,
                                                      project: Project,
                                                      text: String) : NotificationAction(text) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    // The notification is expired before the project opens, so it no longer offers the action once
    // it has been used.
    notification.expire()
    // openOrImport opens the folder as an existing project, or imports it if it is not one yet.
    ProjectUtil.openOrImport(projPath, OpenProjectTask(ClangdPrepareProjectFromReportOpenProjectOptions))
  }
}
