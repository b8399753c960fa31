// Stand-in for the IntelliJ Platform's SystemInfo: facts about the running OS.
package com.intellij.openapi.util

object SystemInfo {
  private val osName = System.getProperty("os.name").lowercase()
  @JvmField val isWindows: Boolean = osName.startsWith("windows")
  @JvmField val isMac: Boolean = osName.startsWith("mac")
  @JvmField val isLinux: Boolean = osName.startsWith("linux")
  @JvmField val isUnix: Boolean = !isWindows
  @JvmField val isFileSystemCaseSensitive: Boolean = !isWindows && !isMac
  @JvmField val isWin11OrNewer: Boolean = isWindows && osName.contains("11")

  /** The Windows build number; null on other systems. */
  @JvmStatic
  fun getWinBuildNumber(): Long? = if (isWindows) System.getProperty("os.version").substringAfterLast('.').toLongOrNull() else null
}
