// Stand-in for the IntelliJ Platform's OS enum: the OS the IDE runs on.
package com.intellij.util.system

import com.intellij.openapi.util.SystemInfo

enum class OS {
  Windows, macOS, Linux, Other;

  companion object {
    @JvmField
    val CURRENT: OS = when {
      SystemInfo.isWindows -> Windows
      SystemInfo.isMac -> macOS
      SystemInfo.isLinux -> Linux
      else -> Other
    }
  }
}
