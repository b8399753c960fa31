package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.Path
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

interface OCCompilerResolver {
  /**
   * Attempts to resolve the compiler kind for the given [compilerExecutable] and [environment].
   * Returns null if the resolver cannot determine the compiler kind.
   *
   * **The method is expected to be called on the background thread because it may block.**
   *
   * @see OCCompilerResolver.resolve
   */
  fun resolveOrNull(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCCompilerResolver> = ExtensionPointName.create("cidr.lang.compilerResolver")

    /**
     * Iterates over the registered [OCCompilerResolver]s and returns first non-null resolved compiler kind.
     * If none of the registered resolvers can resolve compiler, [UnknownCompilerKind] is returned.
     *
     * **This method is expected to be called on the background thread because it may block.**
     *
     * @return [UnknownCompilerKind] if none of the registered resolvers can resolve the compiler
     *
     * @see EP_NAME
     */
    @RequiresBackgroundThread
    @JvmStatic
    fun resolve(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind {
      // Resolvers are tried in extension registration order; the first non-null answer wins and
      // later resolvers are not asked.
      for (compilerResolver in EP_NAME.extensionList) {
        val compilerKind = compilerResolver.resolveOrNull(project, compilerExecutable, environment)
        // Resolvers must report "unknown" as null; an UnknownCompilerKind here would end the loop
        // early, so it fails with IllegalStateException instead.
        check(compilerKind != UnknownCompilerKind) {
          "Resolver $compilerResolver returned $UnknownCompilerKind"
        }
        if (compilerKind != null) return compilerKind
      }
      // Also reached when no resolvers are registered.
      return UnknownCompilerKind
    }
  }
}
