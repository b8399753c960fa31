package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

/**
 * Told, on the project's message bus, when a clangd service of the project has been started.
 */
public interface ClangLanguageServiceProviderListener {
  /**
   * Subscribe to this topic on the project's message bus to hear of each started service.
   */
  Topic<ClangLanguageServiceProviderListener> TOPIC = Topic.create("clangd service started", ClangLanguageServiceProviderListener.class);

  void onServiceStarted(@NotNull ClangLanguageService service);
}
