package com.jetbrains.cidr

import com.intellij.openapi.application.PathManager
import com.intellij.util.system.OS
import java.nio.file.Path

/**
 * Where the bundled tools lie: under the IDE's home, in a folder per platform.
 */
object CidrPathManager {
  /** [relativePath] under the folder of the current OS (`linux`, `mac`, `win`), and of its architecture if [withArch]. */
  @JvmStatic
  fun getPlatformRelativePath(relativePath: String, withOs: Boolean, withArch: Boolean): String {
    val os = when (OS.CURRENT) {
      OS.Windows -> "win"
      OS.macOS -> "mac"
      else -> "linux"
    }
    // Any os.arch but `aarch64` or `arm64` counts as `x64`.
    val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "x64"
    // For example ("bin/gdb", true, true) on an ARM Mac gives `mac/arm64/bin/gdb`; with both flags
    // false it is the path alone.
    return listOfNotNull(os.takeIf { withOs }, arch.takeIf { withArch }, relativePath).joinToString("/")
  }

  /** A bundled binary: [binDir]/[relativePath] under the IDE's home. */
  @JvmStatic
  fun getBinPath(owner: Class<*>, binDir: String, relativePath: String): Path = Path.of(PathManager.getHomePath(), binDir, relativePath)
}
