/*
 * Tests that compiler kind resolution tells GCC from Clang by the compiler's path, both through
 * OCCompilerResolverCache and directly through OCCompilerResolver. A program that is not a
 * compiler, or a path with no file, resolves to UnknownCompilerKind. The tests expect
 * /usr/bin/gcc, /usr/bin/clang and /bin/echo to exist on the machine.
 */
package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.project.impl.ProjectOpener
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class OCCompilerResolverTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `registered resolver tells gcc from clang`() {
    val project = ProjectOpener.open(dir)
    val cache = OCCompilerResolverCache()
    assertEquals(GCCCompilerKind, cache.getOrResolve(project, Path.of("/usr/bin/gcc"), CidrToolEnvironment()))
    assertEquals(ClangCompilerKind, cache.getOrResolve(project, Path.of("/usr/bin/clang"), CidrToolEnvironment()))
  }

  @Test
  fun `what is no compiler is of the unknown kind`() {
    val project = ProjectOpener.open(dir)
    assertEquals(UnknownCompilerKind, OCCompilerResolver.resolve(project, Path.of("/bin/echo"), CidrToolEnvironment()))
    // missing-cc is never created, so this path names no file.
    assertEquals(UnknownCompilerKind, OCCompilerResolver.resolve(project, dir.resolve("missing-cc"), CidrToolEnvironment()))
  }
}
