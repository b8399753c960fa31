// Stand-in for the IntelliJ Platform's PathEnvironmentVariableUtil: search-path variables (PATH and the like).
package com.intellij.execution.configurations

import java.io.File

object PathEnvironmentVariableUtil {
  /** Appends [path] to the search path that the variable [name] of [environment] holds. */
  @JvmStatic
  fun appendSearchPath(environment: MutableMap<String, String>, name: String, path: String) {
    environment[name] = environment[name]?.takeIf { it.isNotEmpty() }?.let { it + File.pathSeparator + path } ?: path
  }
}
