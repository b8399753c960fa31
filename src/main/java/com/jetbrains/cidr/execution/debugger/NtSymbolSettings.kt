package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.PathManager

/**
 * Where the debugger finds Windows symbols: symbol servers with a local cache, and symbol paths.
 */
class NtSymbolSettings {
  var useNtSymbolServers: Boolean = false
  /**
   * Starts empty rather than at the default path; getDefaultSymbolCachePath only supplies that
   * default.
   */
  var ntSymbolCache: String = ""
  /**
   * The lists are changed in place; no setter exists to replace them.
   */
  val ntSymbolServers: MutableList<NtSymbolPathEntry> = ArrayList()
  val ntSymbolPaths: MutableList<NtSymbolPathEntry> = ArrayList()

  companion object {
    @JvmStatic
    fun getDefaultSymbolCachePath(): String = PathManager.getSystemDir().resolve("symbols").toString()
  }
}

/** A symbol server's URL or a symbol path, in use when enabled. */
class NtSymbolPathEntry(val isEnabled: Boolean, val url: String)

/**
 * How the debugger finds macOS symbols.
 */
class MacOsSymbolSettings {
  /** Load the dSYM bundles that lie next to the binaries. */
  var loadDSymNearBinaries: Boolean = true
}
