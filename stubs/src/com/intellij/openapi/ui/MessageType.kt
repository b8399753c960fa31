// Stand-in for the IntelliJ Platform's MessageType: the kind of a balloon message, and its notification type.
package com.intellij.openapi.ui

import com.intellij.notification.NotificationType

class MessageType private constructor(private val notificationType: NotificationType) {
  fun toNotificationType(): NotificationType = notificationType

  companion object {
    @JvmField
    val ERROR: MessageType = MessageType(NotificationType.ERROR)
  }
}
