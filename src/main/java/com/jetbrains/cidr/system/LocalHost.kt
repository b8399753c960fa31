/*
 * Answers the host queries for the IDE's own machine with fixed values; only path canonicalisation
 * does work, one entry at a time and in input order.
 */
package com.jetbrains.cidr.system

import com.intellij.util.system.OS
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The machine the IDE runs on.
 */
object LocalHost : HostMachine {
  override fun getHostId(): String = "localhost"

  override fun getOs(): OS = OS.CURRENT

  override fun isRemote(): Boolean = false

  override fun isWsl(): Boolean = false

  override fun toCanonicalPath(paths: List<String>, resolveSymlinks: Boolean): List<String> = paths.map { raw ->
    val path = Path.of(raw).toAbsolutePath().normalize()
    // Symlinks are resolved only for paths that exist; if toRealPath still throws, the normalised
    // absolute path is kept instead.
    try {
      if (resolveSymlinks && Files.exists(path)) path.toRealPath().toString() else path.toString()
    }
    catch (e: IOException) {
      path.toString()
    }
  }
}
