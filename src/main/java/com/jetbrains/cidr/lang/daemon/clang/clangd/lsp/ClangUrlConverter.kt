package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Turns the IDE's files into the URIs and paths clangd uses. clangd runs on the IDE's own machine here, not under WSL,
 * so paths stay as they are.
 */
class ClangUrlConverter {
  val isWslMode: Boolean get() = false

  fun fixWslPathWhenRequired(path: String): String = path

  fun fromWslPath(path: String): String = path

  fun toUri(file: VirtualFile): String = toUri(File(file.getPath()), false)

  fun toUri(file: File, isDirectory: Boolean): String {
    val uri = file.absoluteFile.toPath().normalize().toUri().toString()
    return if (isDirectory) uri else uri.removeSuffix("/")
  }

  fun path2ClangdPath(file: File, isDirectory: Boolean): String = if (file.path.isEmpty()) "" else file.absolutePath
}
