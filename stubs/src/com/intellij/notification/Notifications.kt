// Stand-in for the IntelliJ Platform's notifications: a notification shown is printed, and kept with its project and
// its actions, which the launcher's `notify` invokes. One asked not to be shown again for a project is
// known by its id while the IDE runs.
package com.intellij.notification

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions: MutableList<AnAction> = CopyOnWriteArrayList()
  var isExpired: Boolean = false
    private set
  private var displayId: String? = null

  fun addAction(action: AnAction): Notification = apply { actions.add(action) }

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  /** The id by which "don't show again" knows the notification (else its group's id). */
  fun setDisplayId(displayId: String): Notification = apply { this.displayId = displayId }

  /** A suggestion to the user; printed as any other notification. */
  fun setSuggestionType(@Suppress("UNUSED_PARAMETER") isSuggestion: Boolean): Notification = this

  /** Notifications of this id are not to be shown again for the project. */
  fun setDoNotAskFor(project: Project?) {
    doNotAsk.add(project?.getBasePath() to (displayId ?: groupId))
  }

  /**
   * Only sets the flag here; the platform's expire also hides a balloon that is still shown.
   */
  fun expire() {
    isExpired = true
  }

  companion object {
    private val doNotAsk = ConcurrentHashMap.newKeySet<kotlin.Pair<String?, String>>()

    @JvmStatic
    fun isDoNotAskFor(project: Project?, id: String): Boolean = project?.getBasePath() to id in doNotAsk
  }

  override fun toString(): String = "[$type] " + (if (title.isEmpty()) "" else "$title: ") + content +
                                    if (actions.isEmpty()) "" else actions.joinToString(", ", " {actions: ", "}") { it.templatePresentation.text ?: "" }
}

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  /**
   * This stub throws, unlike the platform, which passes the event's notification to the
   * two-argument overload.
   */
  override fun actionPerformed(e: AnActionEvent) = throw UnsupportedOperationException("performed with its notification")

  companion object {
    /** An action that runs [action] and expires its notification. */
    @JvmStatic
    fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        notification.expire()
        action.run()
      }
    }
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

/** The notification groups that plugin.xml registers (`notificationGroup`). */
class NotificationGroupManager {
  fun getNotificationGroup(id: String): NotificationGroup =
    if (PluginXml.extensions["com.intellij.notificationGroup"].orEmpty().any { it.attributes["id"] == id }) NotificationGroup(id)
    else throw IllegalArgumentException("notification group $id is not registered")

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic
    fun getInstance(): NotificationGroupManager = instance
  }
}

interface Notifications {
  object Bus {
    private val shown = CopyOnWriteArrayList<kotlin.Pair<Project?, Notification>>()

    @JvmStatic
    fun notify(notification: Notification, project: Project?) {
      shown.add(project to notification)
      println("[notification] $notification")
    }

    /** The notifications shown for the project (and those shown for no project). */
    @JvmStatic
    fun getShown(project: Project?): List<Notification> = shown.filter { it.first == null || it.first === project }.map { it.second }
  }
}
