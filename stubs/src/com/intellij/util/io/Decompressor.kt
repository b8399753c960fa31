// Stand-in for the IntelliJ Platform's Decompressor: extracts an archive into a folder, over java.util.zip.
package com.intellij.util.io

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

abstract class Decompressor {
  /** Gives each entry of the archive, by its name as stored, with its content (null for a folder). */
  abstract fun forEachEntry(consumer: (name: String, content: InputStream?) -> Unit)

  /** Writes the entries under [outputDir]; an entry whose name leads out of it is refused. */
  open fun extract(outputDir: Path) {
    val root = outputDir.toAbsolutePath().normalize()
    forEachEntry { name, content ->
      val target = root.resolve(name).normalize()
      if (!target.startsWith(root)) throw IOException("Invalid entry name: $name")
      write(target, content)
    }
  }

  class Zip(private val source: Path) : Decompressor() {
    /** Unix permissions and links from the entries' extra fields; java.util.zip reads none, so entries are plain files. */
    fun withZipExtensions(): Zip = this

    override fun forEachEntry(consumer: (name: String, content: InputStream?) -> Unit) {
      ZipFile(source.toFile()).use { zip ->
        for (entry in zip.entries()) {
          if (entry.isDirectory) consumer(entry.name, null) else zip.getInputStream(entry).use { consumer(entry.name, it) }
        }
      }
    }
  }

  companion object {
    /** Writes an entry's content to [target], or makes the folder. */
    @JvmStatic
    fun write(target: Path, content: InputStream?) {
      if (content == null) {
        Files.createDirectories(target)
        return
      }
      Files.createDirectories(target.parent)
      Files.newOutputStream(target).use { content.copyTo(it) }
    }
  }
}
