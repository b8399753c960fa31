// Stand-in for the IntelliJ Platform's PathManager: the IDE's home directory (`idea.home.path`, else the working directory)
// its system directory (`idea.system.path`, else a folder in the temp directory) and log directory (`idea.log.path`).
package com.intellij.openapi.application

import java.io.File
import java.nio.file.Path

object PathManager {
  const val PROPERTY_LOG_PATH = "idea.log.path"

  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: File("").absolutePath

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: File(System.getProperty("java.io.tmpdir"), "cidr-host-system").path

  @JvmStatic
  fun getSystemDir(): Path = Path.of(getSystemPath())

  @JvmStatic
  fun getLogDir(): Path = System.getProperty(PROPERTY_LOG_PATH)?.let { Path.of(it) } ?: getSystemDir().resolve("log")
}
