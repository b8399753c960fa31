/*
 * Bridges IntelliJ editor data and a clangd language server. It converts document offsets to and
 * from LSP line/character positions and parses clangd note or error strings into a path, line,
 * column and message. It also resolves escapes in paths reported by clangd, and deflates JSON
 * payloads, which `extract` inflates and decodes again. The remaining helpers find the server's
 * process id and native stack trace, and collect the project's source files. Nothing is stored
 * between calls; the position helpers need the read lock.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ExceptionUtil
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.execution.debugger.NativeStacktraceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams
import com.jetbrains.cidr.lang.workspace.OCWorkspace

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.function.Supplier
import java.util.regex.Pattern
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

import kotlin.math.min

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.NonNls

object ClangLanguageServiceUtils {
  data class ClangNote(@JvmField val message: String, @JvmField val path: String, @JvmField val line: Int, @JvmField val character: Int)

  internal val LOG = Logger.getInstance(ClangLanguageServiceUtils::class.java.name)

  @NonNls
  private const val ERROR_FRAGMENT = "error:"

  @NonNls
  private const val NOTE_FRAGMENT = "note:"

  private val NOTE_POSITION_PATTERN = Pattern.compile("(?<path>.*?):(?<line>[0-9]+):(?<character>[0-9]+)\\s*")

  private fun Char.isOctalDigit(): Boolean {
    return this >= '0' && this < '8'
  }

  private fun ByteArrayOutputStream.appendSegment(path: String, from: Int, to: Int) {
    (from..<to).forEach {
      write(path[it].code)
    }
  }

  /**
   * Resolves backslash escapes (`\\`, `\"`, `\t`, `\n` and up to three octal digits per byte) in a path reported by clangd.
   */
  @JvmStatic
  fun unescapePath(path: String): String {
    // With no backslash the input is returned as is, with no copying.
    var curPos = path.indexOf('\\')
    if (curPos == -1) {
      return path
    }
    var segStart = 0
    // Output is gathered as bytes and decoded as UTF-8 at the end, so octal escapes can form
    // multi-byte characters.
    val newPath = ByteArrayOutputStream(path.length)

    do {
      newPath.appendSegment(path, segStart, curPos)
      ++curPos
      // Escaped character is the last character of the path
      if (curPos == path.length) {
        return newPath.toString(StandardCharsets.UTF_8)
      }

      when (path[curPos]) {
        '\\' -> {
          newPath.write('\\'.code)
          ++curPos
        }
        '"' -> {
          newPath.write('\"'.code)
          ++curPos
        }
        't' -> {
          newPath.write('\t'.code)
          ++curPos
        }
        'n' -> {
          newPath.write('\n'.code)
          ++curPos
        }
        else -> { // Octal
          var codePoint = 0
          for (i in 0..<3) {
            if (curPos >= path.length) {
              break
            }
            if (!path[curPos].isOctalDigit()) {
              break
            }
            codePoint = codePoint shl 3
            codePoint = codePoint or (path[curPos].code - '0'.code)
            ++curPos
          }
          newPath.write(codePoint)
        }
      }
      // The next literal segment starts right after the escape just consumed.
      segStart = curPos
      curPos = path.indexOf('\\', curPos)
    } while (curPos != -1)
    newPath.appendSegment(path, segStart, path.length)
    return newPath.toString(StandardCharsets.UTF_8)
  }

  @RequiresReadLock
  @JvmStatic
  fun lspPos2Offset(doc: Document, pos: Position): Int {
    // A line past the end clamps to the last line, capped at the text length; the character is not
    // checked for lines that exist.
    return if (doc.lineCount <= pos.line)
      min(doc.textLength, doc.getLineStartOffset(doc.lineCount - 1) + pos.character)
    else doc.getLineStartOffset(pos.line) + pos.character
  }

  @RequiresReadLock
  @JvmStatic
  fun offset2LspPos(doc: Document, offset: Int): Position {
    // Inverse of lspPos2Offset; the column is the distance from the line start in document
    // characters.
    val lineNumber = doc.getLineNumber(offset)
    val columnNumber = offset - doc.getLineStartOffset(lineNumber)
    return Position(lineNumber, columnNumber)
  }

  @RequiresReadLock
  @JvmStatic
  fun offsets2Range(doc: Document, from: Int, to: Int): Range {
    return Range(offset2LspPos(doc, from), offset2LspPos(doc, to))
  }

  @JvmStatic
  @Throws(ExecutionException::class, InterruptedException::class)
  fun <T : Any> getFromClangFuture(future: Future<out Supplier<out T>>): T? {
    // Only finished futures may be passed in, so get() returns without waiting; a null supplier
    // yields null.
    assert(future.isDone)
    return future.get()?.get()
  }

  @JvmStatic
  fun parseNote(note: String, converter: ClangUrlConverter): ClangNote? {
    // "note:" is preferred, and "error:" is used only when no note marker exists; noteOffset skips
    // the marker so the message starts after it.
    var noteOffset = NOTE_FRAGMENT.length
    var noteIndex = note.indexOf(NOTE_FRAGMENT)
    if (noteIndex == -1) {
      noteOffset = ERROR_FRAGMENT.length
      noteIndex = note.indexOf(ERROR_FRAGMENT)
    }

    if (noteIndex < 0) {
      return null
    }

    // For "/src/a.cpp:10:3: note: declared here" the location part is "/src/a.cpp:10:3: " and the
    // message is " declared here", with its leading space kept.
    val pathAndPosition = note.substring(0, noteIndex)
    val positionMatcher = NOTE_POSITION_PATTERN.matcher(pathAndPosition)

    if (!positionMatcher.find()) {
      return null
    }

    var path = positionMatcher.group("path")
    // WSL paths are converted before the "<command-line>" check, and that pseudo-location yields
    // no note.
    if (converter.isWslMode) {
      path = converter.fromWslPath(path)
    }
    if (path == "<command-line>") return null

    val lineAsString = positionMatcher.group("line")
    val characterAsString = positionMatcher.group("character")
    val message = note.substring(noteIndex + noteOffset)

    // Digit strings too long for Int throw NumberFormatException, which is logged and turned into
    // null.
    return try {
      ClangNote(message, path, lineAsString.toInt(), characterAsString.toInt())
    }
    catch (ex: NumberFormatException) {
      LOG.warn(ex)
      null
    }
  }

  @JvmStatic
  fun getServerPid(connection: ServerConnection?): Int {
    // Only process-backed connections have a pid; null and other connection kinds give -1.
    if (connection !is ProcessServerConnectionProvider.ProcessServerConnection) return -1
    return connection.process.pid().toInt()
  }

  @NonNls
  @JvmStatic
  fun getNativeStacktrace(connection: ServerConnection?): String {
    val pid = getServerPid(connection)
    // "unavailable" is returned when there is no pid, no provider service or no trace; a failed
    // lookup returns the exception text instead.
    if (pid == -1) return "unavailable"
    val nativeStacktraceProvider = application.serviceOrNull<NativeStacktraceProvider>()
                                   ?: return "unavailable"
    try {
      return nativeStacktraceProvider.getNativeStacktrace(pid) ?: "unavailable"
    }
    catch (ex: ExecutionException) {
      return ExceptionUtil.getThrowableText(ex)
    }
  }

  fun getProjectRoots(project: Project): Set<VirtualFile> {
    // Adds every source file of every workspace configuration; the set drops duplicates shared
    // between configurations.
    return buildSet {
      for (config in OCWorkspace.getInstance(project).configurations) {
        for (source in config.sources) {
          add(source)
        }
      }
    }
  }

  @JvmStatic
  fun compress(@Language("JSON") text: String) = doCompress {
    it.write(text.toByteArray(StandardCharsets.UTF_8))
  }

  @JvmStatic
  fun compressWithoutStringConversion(src: ClionSetCDBParams) = doCompress {
    // The JSON is encoded straight into the deflater stream, with no intermediate String.
    Json.encodeToStream(ClionSetCDBParams.serializer(), src, it)
  }

  private fun doCompress(writeAction: (DeflaterOutputStream) -> Unit): ByteArray {
    val compressor = Deflater()
    val out = ByteArrayOutputStream(1024 * 8)
    try {
      // Closing the stream finishes the deflate data into `out` before it is read; after an
      // IOException the bytes written so far are still returned.
      DeflaterOutputStream(out, compressor).use { compressOut -> writeAction(compressOut) }
    }
    catch (ex: IOException) {
      LOG.warn(ex)
    }
    finally {
      // A Deflater passed in by the caller is not ended when the stream closes, so its native
      // memory is freed here.
      compressor.end()
    }
    return out.toByteArray()
  }

  @JvmStatic
  internal inline fun <reified E> extract(compressed: ByteArray, defaultValue: E): E {
    val inflater = Inflater()
    try {
      InflaterInputStream(compressed.inputStream(), inflater).use { input ->
        val decompressed = input.readAllBytes()
        val inp = String(decompressed, StandardCharsets.UTF_8)
        return Json.decodeFromString<E>(inp)
      }
    }
    catch (ex: IOException) {
      LOG.warn(ex)
      return defaultValue
    }
    finally {
      // Ends the inflater on every path, since the stream was given this Inflater and does not end
      // it on close.
      inflater.end()
    }
  }
}
