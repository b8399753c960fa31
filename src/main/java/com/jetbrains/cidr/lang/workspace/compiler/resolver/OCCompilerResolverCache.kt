/*
 * Caches compiler-kind resolution per host machine and canonical executable path, so repeated
 * lookups do not rerun the resolvers. getOrResolve builds a key from the environment's host and
 * the canonicalized executable, then, under a lock on the shared SLRU map, returns the stored kind
 * or calls OCCompilerResolver.resolve and stores its result. invalidate drops every entry.
 */
@file:JvmName("OCCompilerResolverCacheKt")

package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.containers.SLRUMap
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class OCCompilerResolverCache {
  private val cache = SLRUMap<CacheKey, OCCompilerKind>(COMPILER_RESOLVER_CACHE_SIZE, COMPILER_RESOLVER_CACHE_SIZE)

  @RequiresBackgroundThread
  fun getOrResolve(project: Project, executable: Path, environment: CidrToolEnvironment): OCCompilerKind {
    val hostMachine = environment.hostMachine
    val resolvedExecutable = resolveCanonicalPath(hostMachine, executable)
    val key = CacheKey(
      host = createHostKey(hostMachine),
      executable = resolvedExecutable
    )

    return synchronized(cache) {
      // Resolution runs while the lock is held, so concurrent callers wait even for other keys.
      // The original executable path is passed to resolve; the canonical string is used only as
      // the key.
      cache[key] ?: OCCompilerResolver.resolve(project, executable, environment).also {
        cache.put(key, it)
      }
    }
  }

  fun invalidate() {
    synchronized(cache) { cache.clear() }
  }

  private fun createHostKey(host: HostMachine): String {
    // Adding the host class name keeps entries apart when two host implementations report the same
    // hostId.
    return "${host.hostId} - ${host::class.java.simpleName}"
  }

  private fun resolveCanonicalPath(hostMachine: HostMachine, executable: Path): String {
    val raw = executable.toString()
    // If canonicalization yields an empty list, the raw path string becomes the key.
    return hostMachine.toCanonicalPath(listOf(raw), true).firstOrNull() ?: raw
  }
}

private data class CacheKey(val host: String, val executable: String)

internal const val COMPILER_RESOLVER_CACHE_SIZE: Int = 50
