// Stand-in for the IntelliJ Platform's FileDocumentManager: one document per file, read from disk on first use.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, DocumentImpl>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    return documents.computeIfAbsent(file) { DocumentImpl(Files.readString(it.toNioPath())) }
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
