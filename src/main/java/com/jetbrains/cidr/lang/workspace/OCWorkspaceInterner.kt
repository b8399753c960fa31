package com.jetbrains.cidr.lang.workspace

import java.util.concurrent.ConcurrentHashMap

/**
 * Shares one instance among equal strings of the compile commands, which repeat across files.
 */
class OCWorkspaceInterner {
  private val strings = ConcurrentHashMap<String, String>()

  /**
   * putIfAbsent returns the earlier instance, or null when s is new and has just been stored as
   * its own canonical copy.
   */
  fun intern(s: String): String = strings.putIfAbsent(s, s) ?: s

  fun internNullable(s: String?): String? = s?.let { intern(it) }
}
