// Stand-in for the IntelliJ Platform's ExceptionUtil and the Kotlin `application` accessor.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
  @JvmStatic
  fun getThrowableText(t: Throwable): String = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()

  /** Throws the throwable, checked or not. */
  @JvmStatic
  fun rethrow(t: Throwable): Nothing = throw t
}

val application: Application get() = ApplicationManager.getApplication()
