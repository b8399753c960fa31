// Part of the stand-in clion-clangd: its answer to the memory request, the working set of its Debian clangd child,
// read from the VmRSS line of /proc/<pid>/status (in kilobytes).
package clionclangd

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import java.nio.file.Files
import java.nio.file.Path

fun memoryUsage(clangd: Process): ClangMemoryUsageInfo {
  val line = Files.readAllLines(Path.of("/proc/${clangd.pid()}/status")).first { it.startsWith("VmRSS:") }
  return ClangMemoryUsageInfo(line.split(Regex("\\s+"))[1].toLong())
}
