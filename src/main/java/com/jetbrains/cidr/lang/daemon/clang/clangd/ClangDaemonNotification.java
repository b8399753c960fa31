package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import org.jetbrains.annotations.NotNull;

/**
 * A notification of the clangd client: that clangd cannot run, or how a clangd action went.
 */
public final class ClangDaemonNotification extends Notification {
  public ClangDaemonNotification(@NotNull String content) {
    // With no type given, the notification is an error.
    this(content, NotificationType.ERROR);
  }

  public ClangDaemonNotification(@NotNull String content, @NotNull NotificationType type) {
    // "clangd" is the notification group id and "Clangd" the title shown.
    super("clangd", "Clangd", content, type);
  }
}
