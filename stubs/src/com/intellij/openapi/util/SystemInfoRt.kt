// Stand-in for the IntelliJ Platform's SystemInfoRt: the OS flags, as SystemInfo has them.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val isWindows: Boolean = SystemInfo.isWindows
  @JvmField val isMac: Boolean = SystemInfo.isMac
  @JvmField val isLinux: Boolean = SystemInfo.isLinux
}
