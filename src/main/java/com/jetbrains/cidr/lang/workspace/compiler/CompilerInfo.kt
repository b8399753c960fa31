/*
 * Holds the result of querying a compiler for one configuration: its switches, defines, feature
 * values, header, embed and module search paths, implicit and precompiled includes, warnings and
 * exit code. The constructor wraps each incoming collection in a read-only form, so the properties
 * cannot be mutated through this object. Equality and hashing are value-based over every field
 * except compilerExitCode and targetInfo. Implicit includes are compared with FileUtil rules so
 * that paths FileUtil treats as the same file match. EMPTY provides a shared instance with every
 * collection empty.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.io.File

class CompilerInfo @JvmOverloads constructor(
  val switches: CidrCompilerSwitches,
  val defines: List<String>,
  features: Map<OCCompilerFeatures.Type<*>?, *>,
  headersSearchPaths: List<HeadersSearchPath>,
  implicitIncludes: List<File>,
  precompiledIncludes: List<PrecompiledInclude>,
  embedSearchPaths: List<EmbedSearchPath>,
  warnings: List<String>,
  val compilerExitCode: Int = 0,
  val moduleSearchPaths: List<ModuleSearchPath> = listOf()
) {
  val features: Map<OCCompilerFeatures.Type<*>?, *>
  val headersSearchPaths: List<HeadersSearchPath>
  val implicitIncludes: List<File>
  val precompiledIncludes: List<PrecompiledInclude>
  val warnings: List<String>
  /**
   * Fixed to x86_64 for every instance; no constructor argument sets it.
   */
  val targetInfo: CompilerTargetInfo = CompilerTargetInfo.x86_64
  val embedSearchPaths: List<EmbedSearchPath>

  /**
   * Each collection goes through ContainerUtil.unmodifiableOrEmpty*, so the stored property is
   * read-only even when the caller passed a mutable list or map.
   */
  init {
    this.features = ContainerUtil.unmodifiableOrEmptyMap(features)
    this.headersSearchPaths = ContainerUtil.unmodifiableOrEmptyList(headersSearchPaths)
    this.implicitIncludes = ContainerUtil.unmodifiableOrEmptyList(implicitIncludes)
    this.precompiledIncludes = ContainerUtil.unmodifiableOrEmptyList(precompiledIncludes)
    this.warnings = ContainerUtil.unmodifiableOrEmptyList(warnings)
    this.embedSearchPaths = ContainerUtil.unmodifiableOrEmptyList(embedSearchPaths)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CompilerInfo
    if (this.switches != other.switches) return false
    if (this.defines != other.defines) return false
    if (this.features != other.features) return false
    if (this.headersSearchPaths != other.headersSearchPaths) return false
    // The sizes are checked first so that indexing other.implicitIncludes[i] in the loop stays in
    // bounds. The elements are then paired by position with FileUtil.filesEqual rather than
    // File.equals.
    if (implicitIncludes.size != other.implicitIncludes.size) return false
    for (i in implicitIncludes.indices) {
      if (!FileUtil.filesEqual(implicitIncludes[i], other.implicitIncludes[i])) return false
    }
    if (this.warnings != other.warnings) return false
    if (this.precompiledIncludes != other.precompiledIncludes) return false
    if (this.embedSearchPaths != other.embedSearchPaths) return false
    if (this.moduleSearchPaths != other.moduleSearchPaths) return false
    return true
  }

  /**
   * Hashes the same fields equals compares, and in the same order, so equal objects always produce
   * equal hashes.
   */
  override fun hashCode(): Int {
    var result = this.switches.hashCode()
    result = 31 * result + this.defines.hashCode()
    result = 31 * result + this.features.hashCode()
    result = 31 * result + this.headersSearchPaths.hashCode()
    // Uses the same shape as List.hashCode (start at 1, then 31 * h + element), but with
    // FileUtil.fileHashCode. This keeps the hash consistent with the filesEqual comparison in
    // equals.
    result = 31 * result + implicitIncludes.fold(1){ hashCode, file -> 31 * hashCode + FileUtil.fileHashCode(file) }
    result = 31 * result + this.warnings.hashCode()
    result = 31 * result + this.precompiledIncludes.hashCode()
    result = 31 * result + this.embedSearchPaths.hashCode()
    result = 31 * result + this.moduleSearchPaths.hashCode()
    return result
  }

  /**
   * EMPTY relies on the constructor defaults for compilerExitCode (0) and moduleSearchPaths
   * (empty).
   */
  companion object {
    @JvmField
    val EMPTY = CompilerInfo(CidrCompilerSwitches.EMPTY,listOf(), mapOf<OCCompilerFeatures.Type<*>?, Any>(), listOf(), listOf(), listOf(), listOf(), listOf())
  }
}
