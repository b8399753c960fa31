package com.jetbrains.cidr

/**
 * Which IDE the C/C++ support runs in: CLion, not AppCode.
 */
object PluginUtils {
  /**
   * Fixed answers: always CLion, never AppCode.
   */
  @JvmStatic
  fun hasCLion(): Boolean = true

  @JvmStatic
  fun hasAppCode(): Boolean = false
}
