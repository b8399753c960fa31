package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import java.util.stream.Stream

/**
 * One way of compiling source files: here, one command of the project's compilation database, which compiles its
 * source file with one compiler in one language.
 */
class OCResolveConfiguration(
  val displayName: String,
  val sources: List<VirtualFile>,
  val languageKind: OCLanguageKind,
  private val settings: OCCompilerSettings,
) {
  /** The settings the configuration's files of [kind] are compiled with; a single command uses its own compiler for all. */
  fun getCompilerSettings(kind: OCLanguageKind): OCCompilerSettings = settings

  /**
   * The file does not matter here. Every file of a single command shares one set of settings.
   */
  fun getCompilerSettings(kind: OCLanguageKind, file: VirtualFile?): OCCompilerSettings = getCompilerSettings(kind)

  /**
   * This always holds exactly one element, the same settings every getCompilerSettings call
   * returns.
   */
  fun getAllCompilerSettings(): Stream<OCCompilerSettings> = Stream.of(settings)

  override fun toString(): String = displayName
}
