package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.PathManager
import com.intellij.util.system.OS
import java.io.File

/**
 * Where the debugger's bundled tools lie: `bin/<tool>/<os>` under the IDE's home (`linux`, `mac` or `win`), or the
 * plug-in's own copy, `plugins/<tool>/<os>`.
 */
object CidrDebuggerPathManager {
  /**
   * The file at [relativePath] in the tool's folder. When it is missing and [fallbackDir] is given, the file of the same
   * name in [fallbackDir] of the tool's folder, if that one exists; [fallbackFirst] looks there first.
   */
  @JvmStatic
  fun getLLDBBinFile(relativePath: String, fallbackDir: String?, fallbackFirst: Boolean, toolDir: String, insidePlugin: Boolean): File {
    // Plug-in copies live under plugins/ and bundled ones under bin/. For example, toolDir "lldb"
    // on macOS gives bin/lldb/mac.
    val root = File(PathManager.getHomePath(), (if (insidePlugin) "plugins/" else "bin/") + toolDir + "/" + osDir())
    val file = File(root, relativePath)
    // With no fallbackDir, the primary file is returned without checking that it exists.
    val fallback = fallbackDir?.let { File(File(root, it), file.name) } ?: return file
    // When neither file exists, the primary one is returned, so callers must still check that it
    // exists.
    return listOf(file, fallback).let { if (fallbackFirst) it.reversed() else it }.firstOrNull(File::exists) ?: file
  }

  /** The LLDB pretty printers of the STL. */
  @JvmStatic
  fun getBundledLLDBSTLPrettyPrinters(): File = File(lldbRoot(), "stl-printers")

  /** The Python helpers of the IDE's own formatters. */
  @JvmStatic
  fun getBundledJBFormattersHelpers(): File = File(lldbRoot(), "jb-formatters")

  /** The Python helpers of the LLDB formatters. */
  @JvmStatic
  fun getBundledLLDBFormattersHelpers(): File = File(lldbRoot(), "lldb-formatters")

  private fun lldbRoot() = File(PathManager.getHomePath(), "bin/lldb")

  private fun osDir() = when (OS.CURRENT) {
    OS.Windows -> "win"
    OS.macOS -> "mac"
    else -> "linux"
  }
}
