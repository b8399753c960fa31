/*
 * Inflates zlib-compressed byte arrays received from clangd and decodes the UTF-8 JSON inside them
 * into DFA tuples or CDB parameters. An IOException is logged, and the function then returns an
 * empty list or null. JSON decoding errors are not IOExceptions, so they reach the caller.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

object ClangCompressionUtil {
  @JvmStatic
  fun extractDFATuples(compressed: ByteArray): List<DFARawTuple>? {
    // This Inflater is passed in explicitly, so closing the stream does not end it. The finally
    // block has to release its native memory.
    val inflater = Inflater()
    try {
      return InflaterInputStream(ByteArrayInputStream(compressed), inflater).use { inp ->
        val decompressed = inp.readAllBytes()
        Json.decodeFromString(ListSerializer(DFARawTuple.serializer()), String(decompressed, StandardCharsets.UTF_8))
      }
    } catch (ex: IOException) {
      ClangLanguageServiceUtils.LOG.warn(ex)
    } finally {
      inflater.end()
    }
    return ArrayList()
  }

  /**
   * Follows the same inflate-then-decode path as extractDFATuples, but returns null on an
   * IOException instead of an empty list.
   */
  @JvmStatic
  fun extractCDBParams(compressed: ByteArray): ClionSetCDBParams? {
    val inflater = Inflater()
    try {
      return InflaterInputStream(ByteArrayInputStream(compressed), inflater).use { inp ->
        val decompressed = inp.readAllBytes()
        Json.decodeFromString(ClionSetCDBParams.serializer(), String(decompressed, StandardCharsets.UTF_8))
      }
    } catch (ex: IOException) {
      ClangLanguageServiceUtils.LOG.warn(ex)
    } finally {
      inflater.end()
    }
    return null
  }
}
