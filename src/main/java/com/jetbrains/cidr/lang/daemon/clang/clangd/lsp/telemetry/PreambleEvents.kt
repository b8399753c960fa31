package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry

import com.google.gson.JsonObject

/*
 * The preamble events clangd reports as telemetry events (`telemetry/event`), as JSON objects:
 * `{"event": "preambleParsed" | "preambleReused" | "preambleCancelled", "targetFile": path, "entryFile": path}`,
 * `{"event": "preambleFailed", "targetFile", "entryFile", "error": BuildPreambleError}` and
 * `{"event": "preambleFileCreated" | "preambleFileDestroyed", "preambleFile": path}`.
 */

/** Why a preamble was not built. */
enum class BuildPreambleError { CompilationFailed, Unknown }

/** An event of the parse of [targetFile] in the translation unit of [entryFile]. */
abstract class AbstractParseEvent(@JvmField val targetFile: String, @JvmField val entryFile: String)

/**
 * Each tryInstantiate gives null for anything that is not a JsonObject with the matching event
 * name and a targetFile.
 */
class PreambleParsedEvent(targetFile: String, entryFile: String) : AbstractParseEvent(targetFile, entryFile) {
  companion object {
    @JvmStatic
    fun tryInstantiate(event: Any?): PreambleParsedEvent? = parseEvent(event, "preambleParsed") { t, e, _ -> PreambleParsedEvent(t, e) }
  }
}

class PreambleReusedEvent(targetFile: String, entryFile: String) : AbstractParseEvent(targetFile, entryFile) {
  companion object {
    @JvmStatic
    fun tryInstantiate(event: Any?): PreambleReusedEvent? = parseEvent(event, "preambleReused") { t, e, _ -> PreambleReusedEvent(t, e) }
  }
}

class PreambleCancelledEvent(targetFile: String, entryFile: String) : AbstractParseEvent(targetFile, entryFile) {
  companion object {
    @JvmStatic
    fun tryInstantiate(event: Any?): PreambleCancelledEvent? = parseEvent(event, "preambleCancelled") { t, e, _ -> PreambleCancelledEvent(t, e) }
  }
}

/**
 * The error must match a constant's name exactly, case included. A missing error, or an unknown
 * one such as "Other", gives Unknown rather than dropping the event.
 */
class PreambleFailedEvent(targetFile: String, entryFile: String, @JvmField val error: BuildPreambleError) : AbstractParseEvent(targetFile, entryFile) {
  companion object {
    @JvmStatic
    fun tryInstantiate(event: Any?): PreambleFailedEvent? = parseEvent(event, "preambleFailed") { t, e, json ->
      PreambleFailedEvent(t, e, BuildPreambleError.entries.firstOrNull { it.name == json.string("error") } ?: BuildPreambleError.Unknown)
    }
  }
}

/** A preamble file that clangd made or deleted; those left when it stops are deleted. */
sealed class PreambleFileEvent(@JvmField val preambleFile: String) {
  /**
   * Only preambleFile is needed. Without it the event is dropped and no error is raised.
   */
  class Created(preambleFile: String) : PreambleFileEvent(preambleFile) {
    companion object {
      @JvmStatic
      fun tryInstantiate(event: Any?): Created? = (event as? JsonObject)?.takeIf { it.string("event") == "preambleFileCreated" }
        ?.string("preambleFile")?.let { Created(it) }
    }
  }

  class Destroyed(preambleFile: String) : PreambleFileEvent(preambleFile) {
    companion object {
      @JvmStatic
      fun tryInstantiate(event: Any?): Destroyed? = (event as? JsonObject)?.takeIf { it.string("event") == "preambleFileDestroyed" }
        ?.string("preambleFile")?.let { Destroyed(it) }
    }
  }
}

/**
 * Arrays, objects and JSON null give null here. Numbers and booleans come back as their text, e.g.
 * 3 gives "3".
 */
private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * The shared check of the parse events: the kind must match exactly, and targetFile must be
 * present.
 */
private fun <E> parseEvent(event: Any?, kind: String, create: (String, String, JsonObject) -> E): E? {
  val json = event as? JsonObject ?: return null
  if (json.string("event") != kind) return null
  val targetFile = json.string("targetFile") ?: return null
  // A missing entryFile makes the file its own translation unit: {"targetFile": "a.cpp"} gives
  // entryFile a.cpp.
  return create(targetFile, json.string("entryFile") ?: targetFile, json)
}
