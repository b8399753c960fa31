// Stand-in for the IntelliJ Platform's FileDocumentManager: one document per file, read from disk on first use.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, DocumentImpl>()
  private val loaded = ConcurrentHashMap<VirtualFile, String>()

  /** The file's document; one not modified in memory is read again when the file has changed on disk. */
  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    val document = documents.computeIfAbsent(file) { DocumentImpl(Files.readString(it.toNioPath()).also { text -> loaded[file] = text }) }
    // The file is read on every call; the platform reloads a document only when the file system is
    // refreshed.
    val onDisk = Files.readString(file.toNioPath())
    synchronized(document) {
      if (document.getText() == loaded[file] && onDisk != loaded[file]) {
        document.setText(onDisk)
        loaded[file] = onDisk
      }
    }
    return document
  }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  /** Whether the file's document differs from the file on disk. */
  fun isFileModified(file: VirtualFile): Boolean {
    val document = documents[file] ?: return false
    return !file.isValid || document.getText() != Files.readString(file.toNioPath())
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
