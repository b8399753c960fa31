/*
 * Identifies a compiler by running it with --version and matching the combined stdout and stderr
 * against banner regexes. resolveOrNull returns null when the registry flag is off, when the
 * project is not trusted, or when the process gives no result. Otherwise matchBanner tests the
 * patterns in a fixed order and returns the first kind that matches.
 */
@file:JvmName("OCVersionBasedCompilerResolverKt")

package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import kotlin.text.Regex
import kotlin.text.RegexOption

@ApiStatus.Internal
class OCVersionBasedCompilerResolver : OCCompilerResolver {
  @RequiresBackgroundThread
  override fun resolveOrNull(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind? {
    if (!Registry.`is`("cidr.compiler.kind.detect.by.version", true)) return null
    if (!TrustedProjects.isProjectTrusted(project)) {
      thisLogger().info("Compiler kind detection based on compiler output analysis is disabled for untrusted projects")
      return null
    }
    // component1 takes the first component of runProcess's result. A null there makes this
    // resolver return null, so OCCompilerResolver.resolve moves on to the next resolver.
    return OCCompilerBase.runProcess(environment, compilerExecutable, VERSION_ARGS)
      .component1()
      ?.let { matchBanner(it.stdout, it.stderr) }
  }

  private fun matchBanner(@NonNls stdout: String, @NonNls stderr: String): OCCompilerKind? {
    val combined = "$stdout\n$stderr"
    if (MSVC_RE in combined) return MSVCCompilerKind
    if (NVCC_RE in combined) return NVCCCompilerKind
    // Order matters: "Apple clang version 15" also contains "clang", so testing the generic clang
    // pattern first would yield ClangCompilerKind instead.
    if (APPLE_CLANG_RE in combined) return AppleClangCompilerKind
    // A clang banner with "Target: x86_64-pc-windows-msvc" gives ClangClCompilerKind, while
    // "Target: x86_64-pc-linux-gnu" gives ClangCompilerKind.
    if (CLANG_VERSION_RE in combined) return if (WINDOWS_MSVC_TARGET_RE in combined) ClangClCompilerKind else ClangCompilerKind
    if (GCC_RE in combined) return GCCCompilerKind
    return null
  }
}

internal val VERSION_ARGS = listOf("--version")

internal val APPLE_CLANG_RE = Regex("""Apple\s+clang""", RegexOption.IGNORE_CASE)

internal val CLANG_VERSION_RE = Regex("""clang""", RegexOption.IGNORE_CASE)

internal val WINDOWS_MSVC_TARGET_RE = Regex("""Target:\s*\S*windows-msvc""", RegexOption.IGNORE_CASE)

/**
 * This matches "gcc" or "g++" anywhere, including inside longer words, so it is tested last as the
 * broadest pattern.
 */
internal val GCC_RE = Regex("""(gcc|g\+\+)""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

internal val MSVC_RE = Regex("""Microsoft\s*\(R\)\s+\S*C/C\+\+\s+Optimizing\s+Compiler""", RegexOption.IGNORE_CASE)

internal val NVCC_RE = Regex("""NVIDIA\s*\(R\)\s+Cuda\s+compiler""", RegexOption.IGNORE_CASE)
