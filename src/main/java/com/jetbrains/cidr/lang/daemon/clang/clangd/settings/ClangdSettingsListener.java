package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.Nullable;

/**
 * Told, on the project's message bus, of changes of the clangd settings.
 */
public interface ClangdSettingsListener {
  /**
   * Published by the setters of ClangdSettings, on the project's bus.
   */
  Topic<ClangdSettingsListener> TOPIC = Topic.create("clangd settings", ClangdSettingsListener.class);
  /** Told by the settings page, while it is shown. */
  Topic<ClangdSettingsListener> TOPIC_UI = Topic.create("clangd settings page", ClangdSettingsListener.class);

  /** A setting has changed. */
  default void onClangdSettingsChanged() {
  }

  /** The page shows whether clangd is on: its options can be edited only then. */
  default void onClangdOnChanged(boolean on) {
  }

  default void onClangdMessagesFiltersChanged(@Nullable String value) {
  }
}
