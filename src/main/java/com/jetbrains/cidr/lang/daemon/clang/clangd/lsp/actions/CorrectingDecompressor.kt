package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.util.io.Decompressor
import java.io.IOException
import java.nio.file.Path

/**
 * Extracts a clangd report: its sources are stored under their absolute paths (a Windows drive as `/drive_C`), which
 * are put under the destination folder instead of being refused. An entry whose name leads out of the folder is refused.
 */
class CorrectingDecompressor(private val decompressor: Decompressor) {
  fun extract(outputDir: Path) {
    val root = outputDir.toAbsolutePath().normalize()
    decompressor.forEachEntry { name, content ->
      val target = root.resolve(name.trimStart('/', '\\')).normalize()
      // normalize has already resolved "..", so a name like ../x is caught here.
      if (!target.startsWith(root)) throw IOException("Invalid entry name: $name")
      Decompressor.write(target, content)
    }
  }
}
