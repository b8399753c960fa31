// Stand-in for the IntelliJ Platform's LocalFileSystem and VirtualFileManager (see VirtualFile.java).
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class LocalFileSystem {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.computeIfAbsent(normalized) { VirtualFile(it) }
  }

  companion object {
    const val PROTOCOL_PREFIX = "file://"
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

class VirtualFileManager {
  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith(LocalFileSystem.PROTOCOL_PREFIX)) LocalFileSystem.getInstance().findFileByPath(url.removePrefix(LocalFileSystem.PROTOCOL_PREFIX))
    else null

  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  /** The file as it is on disk now; the files are read from disk each time, so there is nothing to refresh. */
  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
