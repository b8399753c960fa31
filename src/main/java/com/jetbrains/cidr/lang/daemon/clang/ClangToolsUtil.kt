/*
 * Runs a clang tool with --version on the common fork-join pool and yields its standard output as
 * a future; the run is allowed 10 seconds.
 */
@file:JvmName("ClangToolsUtilKt")

package com.jetbrains.cidr.lang.daemon.clang

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import java.util.concurrent.CompletableFuture

private const val VERSION_TIMEOUT_MS = 10_000

/** What `<tool> --version` prints, found on a pooled thread. */
fun getClangToolVersion(path: String): CompletableFuture<String> = CompletableFuture.supplyAsync {
  val output = CapturingProcessHandler(GeneralCommandLine(listOf(path, "--version"))).runProcess(VERSION_TIMEOUT_MS)
  output.stdout
}
