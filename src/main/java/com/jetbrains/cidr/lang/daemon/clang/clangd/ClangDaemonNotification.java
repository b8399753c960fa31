package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import org.jetbrains.annotations.NotNull;

/**
 * The notification that clangd cannot run.
 */
public final class ClangDaemonNotification extends Notification {
  public ClangDaemonNotification(@NotNull String content) {
    super("clangd", "Clangd", content, NotificationType.ERROR);
  }
}
