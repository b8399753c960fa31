// Stand-in for the IntelliJ Platform's PathManager: the IDE's home directory (`idea.home.path`, else the working directory)
// and its system directory (`idea.system.path`, else a folder in the temp directory).
package com.intellij.openapi.application

import java.io.File

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: File("").absolutePath

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: File(System.getProperty("java.io.tmpdir"), "cidr-host-system").path
}
