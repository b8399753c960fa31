package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import java.nio.file.Files
import java.nio.file.Path

/**
 * Gives the natvis files that a debug process loads.
 */
interface NatvisFileProvider {
  fun getNatvisPaths(process: CidrDebugProcess): Collection<String>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NatvisFileProvider> = ExtensionPointName.create("cidr.debugger.natvisFileProvider")

    /** The files of all providers, each once. */
    @JvmStatic
    fun getNatvisPathsFromAllExtensions(process: CidrDebugProcess): List<String> =
      EP_NAME.extensionList.flatMap { it.getNatvisPaths(process) }.distinct()
  }
}

/** The `.natvis` files in the folder and its subfolders. */
internal fun findNatvisFiles(folder: Path): List<String> {
  // A missing path or a plain file yields no files rather than an error.
  if (!Files.isDirectory(folder)) return emptyList()
  // The stream holds directories open, so use closes it; links to folders are not followed, and
  // sorting keeps the load order stable.
  return Files.walk(folder).use { paths ->
    paths.filter { it.fileName.toString().endsWith(".natvis") && Files.isRegularFile(it) }.map { it.toString() }.sorted().toList()
  }
}
