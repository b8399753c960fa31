// Stand-in for the IntelliJ Platform's notifications: a notification shown is printed, and kept with its project.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  override fun toString(): String = "[$type] $title: $content"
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
