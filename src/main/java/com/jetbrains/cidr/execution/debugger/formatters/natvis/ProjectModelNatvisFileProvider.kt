package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import java.nio.file.Path

/**
 * The project's `.natvis` files: those in the project's folder.
 */
class ProjectModelNatvisFileProvider : NatvisFileProvider {
  /**
   * A project without a base path gives no files; otherwise its whole tree is walked.
   */
  override fun getNatvisPaths(process: CidrDebugProcess): List<String> =
    process.project.getBasePath()?.let { findNatvisFiles(Path.of(it)) }.orEmpty()
}
