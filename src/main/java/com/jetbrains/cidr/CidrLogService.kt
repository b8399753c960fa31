/*
 * Writes log messages, each distinct text at most once, using a concurrent set shared by every
 * thread. The level decides between error, warn and info.
 */
package com.jetbrains.cidr

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

/**
 * The log of the C/C++ support, which writes a repeated message once only.
 */
object CidrLogService {
  @JvmField
  val LOG: Logger = Logger.getInstance(CidrLogService::class.java)

  private val logged = ConcurrentHashMap.newKeySet<String>()

  @JvmStatic
  @JvmOverloads
  fun logOnce(level: Level, message: String, t: Throwable? = null) {
    // The dedupe goes by message text alone: a repeat with another level or throwable is dropped,
    // and the set is never cleared.
    if (!logged.add(message)) return
    when {
      // E.g. Level.SEVERE goes to error, Level.WARNING to warn, and Level.CONFIG to info.
      level.intValue() >= Level.SEVERE.intValue() -> LOG.error(message, t)
      level.intValue() >= Level.WARNING.intValue() -> LOG.warn(message, t)
      else -> LOG.info(message, t)
    }
  }
}
