package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

/**
 * Watches the memory of one clangd instance; the figures are in bytes. Its listeners are told on the
 * {@link ClangMemoryUsageWatchDogListener#TOPIC} of the instance's message bus.
 */
public interface ClangMemoryUsageWatchDog {
  /** The last figure clangd gave. */
  long getCurrentMemory();

  long getUsedAverageMemory();

  /**
   * These are a peak and an average, not the limit. getMaxMemory gives the limit.
   */
  long getUsedMaxMemory();

  /** The limit above which clangd is restarted; 0 or less for none. */
  long getMaxMemory();

  /** Sets a limit of its own in place of the registry's (-1 goes back to the registry's); gives the one set before. */
  long setMaxMemory(long maxMemory);
}
