/*
 * Shows a project notification suggesting that Natvis renderers be enabled when the project model
 * supplies Natvis files for a debug process. Cheap checks run first: a disposed project, a
 * per-process opt-out flag, the already-shown flag and the stored do-not-ask choice. Only after
 * these are the Natvis paths read under a read action. Every call on this project's service shares
 * the alreadyShown flag, so the service shows the notification at most once.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.formatters.natvis.ProjectModelNatvisFileProvider
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class LLDBNatvisSuggestionService(private val project: Project) {
  private val alreadyShown: AtomicBoolean = AtomicBoolean(false)

  fun checkNatvisFilesAndSuggestEnablingNatvis(process: CidrDebugProcess) {
    if (this.project.isDisposed) return
    if (isSuggestionDisabled(process)) return
    // This check only avoids the read action; the getAndSet below is what guarantees a single
    // notification.
    if (alreadyShown.get()) return
    if (Notification.isDoNotAskFor(this.project, NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)) return
    val natvisFiles = runReadActionBlocking {
      ProjectModelNatvisFileProvider().getNatvisPaths(process)
    }
    if (natvisFiles.isEmpty()) return
    // Atomic re-check: if two processes both passed the earlier get(), only the one that flips the
    // flag continues.
    if (alreadyShown.getAndSet(true)) return

    val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup(NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)
    val title = CidrDebuggerBundle.message("natvis.suggestion.group")
    val content = CidrDebuggerBundle.message("natvis.suggestion.content")
    val notification = notificationGroup.createNotification(title, content, NotificationType.INFORMATION)
      .setDisplayId(NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID)
      .setSuggestionType(true)

    notification.addAction(NotificationAction.createSimpleExpiring(CidrDebuggerBundle.message("natvis.suggestion.enable"), Runnable {
      // This changes the global setting only; LLDBNatvisSupport.configure reads it for processes
      // configured afterwards.
      CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled = true
    }))

    notification.addAction(NotificationAction.createSimpleExpiring(CidrDebuggerBundle.message("natvis.suggestion.dontShowAgain"), Runnable {
      // Stores the choice that isDoNotAskFor checks above, so later calls in this project return
      // early.
      notification.setDoNotAskFor(this.project)
    }))

    notification.notify(this.project)
  }

  companion object {
    private const val NATVIS_SUGGESTION_NOTIFICATION_GROUP_ID = "CidrNatvisSuggestion"
    private val NATVIS_SUGGESTION_DISABLED_KEY = Key.create<Boolean>("natvis.suggestion.disabled")

    fun disableSuggestion(process: CidrDebugProcess) {
      process.putUserData(NATVIS_SUGGESTION_DISABLED_KEY, true)
    }

    fun isSuggestionDisabled(process: CidrDebugProcess): Boolean {
      // An unset key reads as false, so every process is checked unless disableSuggestion was
      // called for it.
      return process.getUserData(NATVIS_SUGGESTION_DISABLED_KEY) ?: false
    }
  }
}
