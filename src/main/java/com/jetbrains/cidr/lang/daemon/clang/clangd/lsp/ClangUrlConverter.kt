package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.net.URI
import java.nio.file.Path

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

  /** The clangd URI of an IDE file URL (`file://` and the path). */
  fun toUriFromUrl(url: String): String = toUri(File(url.removePrefix(LocalFileSystem.PROTOCOL_PREFIX)), false)

  /** The IDE file URL of a clangd URI. */
  fun toUrlFromUri(uri: String): String = LocalFileSystem.PROTOCOL_PREFIX + Path.of(URI.create(uri)).toString().replace(File.separatorChar, '/')

  /**
   * An empty path stays empty instead of turning into the working directory.
   */
  fun path2ClangdPath(file: File, isDirectory: Boolean): String = if (file.path.isEmpty()) "" else file.absolutePath
}
