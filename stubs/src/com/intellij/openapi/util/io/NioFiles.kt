// Stand-in for the IntelliJ Platform's NioFiles: deletes a file or a directory with all it holds.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

object NioFiles {
  @JvmStatic
  @Throws(java.io.IOException::class)
  fun deleteRecursively(path: Path) {
    if (!path.exists()) return
    Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
  }
}
