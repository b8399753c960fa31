package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

/**
 * How a configuration compiles its files: the compiler, its switches, and what a run of that compiler says.
 */
class OCCompilerSettings(
  val compilerKind: OCCompilerKind?,
  val compilerExecutable: File?,
  val compilerWorkingDir: File?,
  val compilerSwitches: CidrCompilerSwitches?,
  private val info: CompilerInfo,
) {
  /** The compiler's predefined macros, as `#define` lines. */
  val preprocessorDefines: List<String> get() = info.defines

  val headersSearchPaths: List<HeadersSearchPath> get() = info.headersSearchPaths

  /**
   * The cast is not checked.
   */
  @Suppress("UNCHECKED_CAST")
  val compilerFeatures: Map<OCCompilerFeatures.Type<*>, *> get() = info.features as Map<OCCompilerFeatures.Type<*>, *>

  /**
   * Includes that are not found in the local file system are dropped.
   */
  val implicitIncludes: List<VirtualFile> get() = info.implicitIncludes.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
}
