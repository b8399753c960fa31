package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.Nullable;

/**
 * Told, on the project's message bus, of changes of the clangd settings.
 */
public interface ClangdSettingsListener {
  Topic<ClangdSettingsListener> TOPIC = Topic.create("clangd settings", ClangdSettingsListener.class);

  default void onClangdMessagesFiltersChanged(@Nullable String value) {
  }
}
