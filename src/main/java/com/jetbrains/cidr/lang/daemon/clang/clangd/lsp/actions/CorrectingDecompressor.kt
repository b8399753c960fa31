package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.util.io.Decompressor
import java.nio.file.Path

/**
 * Extracts a clangd report: its sources are stored under their absolute paths (a Windows drive as `/drive_C`), which
 * are put under the destination folder instead of being refused.
 */
class CorrectingDecompressor(private val decompressor: Decompressor) {
  fun extract(outputDir: Path) {
    decompressor.forEachEntry { name, content ->
      Decompressor.write(outputDir.resolve(name.trimStart('/', '\\')), content)
    }
  }
}
