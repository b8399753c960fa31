// Stand-in for the IntelliJ Platform's Logger: every message goes to stderr.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  open fun isDebugEnabled(): Boolean = System.getProperty("idea.log.debug") != null
  /**
   * Trace is always off here and trace messages are dropped, whereas in the platform a category
   * can be switched to trace level.
   */
  open fun isTraceEnabled(): Boolean = false
  open fun debug(message: String?) { if (isDebugEnabled()) log("DEBUG", message, null) }
  open fun debug(message: String?, t: Throwable?) { if (isDebugEnabled()) log("DEBUG", message, t) }
  open fun debug(t: Throwable?) { if (isDebugEnabled()) log("DEBUG", null, t) }
  open fun debug(message: String?, vararg details: Any?) { if (isDebugEnabled()) log("DEBUG", message + details.joinToString(""), null) }
  open fun trace(message: String?) {}
  open fun info(message: String?) = log("INFO", message, null)
  open fun info(message: String?, t: Throwable?) = log("INFO", message, t)
  open fun info(t: Throwable) = log("INFO", null, t)
  open fun warn(message: String?) = log("WARN", message, null)
  open fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
  open fun warn(t: Throwable) = log("WARN", null, t)
  open fun error(message: String?) = log("ERROR", message, null)
  open fun error(message: String?, t: Throwable?) = log("ERROR", message, t)
  open fun error(t: Throwable) = log("ERROR", null, t)
  open fun error(message: String?, vararg details: String) = log("ERROR", (listOf(message) + details).joinToString("\n"), null)
  /** An error with files for the report; the error reporter that sends them is not part of this host, so their names are printed. */
  open fun error(message: String?, vararg attachments: Attachment) =
    log("ERROR", message + if (attachments.isEmpty()) "" else attachments.joinToString(", ", "\n  attachments: ") { it.path }, null)

  /** Logs an error when [value] is false; returns [value]. */
  fun assertTrue(value: Boolean): Boolean = value.also { if (!it) error("Assertion failed") }

  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("$level - $category - ${message ?: t?.toString() ?: ""}")
    // An INFO message's throwable is printed without its stack trace.
    if (t != null && level != "INFO") t.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger("#" + cl.name)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
