package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.util.messages.Topic;

/**
 * Told of a clangd instance's memory figures, in bytes.
 */
public interface ClangMemoryUsageWatchDogListener {
  Topic<ClangMemoryUsageWatchDogListener> TOPIC = Topic.create("clangd memory usage", ClangMemoryUsageWatchDogListener.class);

  /**
   * This gives the new limit in bytes. 0 or less means there is none.
   */
  void onMaxMemoryChanged(long maxMemory);

  /** clangd's current memory; 0 when it is down. */
  void onUsedMemoryChanged(long usedMemory);
}
