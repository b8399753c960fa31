package com.jetbrains.cidr.lang.daemon.clang

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

/**
 * What a file's compile command is built from: its configuration's compiler settings for the file's language.
 */
class CLionCompilationInfo(
  val project: Project,
  val configuration: OCResolveConfiguration,
  val compilerSettings: OCCompilerSettings,
  val compilerKind: OCCompilerKind,
  val compilerExecutable: File,
  val compilerWorkingDir: File,
  val rootVirtualFile: VirtualFile,
  val headerPaths: List<HeadersSearchPath>,
  val languageKind: OCLanguageKind,
  val isGuessed: Boolean,
)
