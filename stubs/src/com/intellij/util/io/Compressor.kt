// Stand-in for the IntelliJ Platform's Compressor: writes files into a zip archive, over java.util.zip.
package com.intellij.util.io

import java.io.Closeable
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  abstract fun addFile(entryName: String, content: ByteArray)

  class Zip(stream: OutputStream) : Compressor() {
    private val zip = ZipOutputStream(stream)

    override fun addFile(entryName: String, content: ByteArray) {
      zip.putNextEntry(ZipEntry(entryName))
      zip.write(content)
      zip.closeEntry()
    }

    override fun close() = zip.close()
  }
}
