package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

/**
 * Where the prebuilt C++20 modules of a session lie; empty paths leave modules off.
 */
class Cpp20ModulesContext(
  @JvmField val modulesCachePath: String,
  @JvmField val moduleMapPath: String,
  @JvmField val cpp20ModuleMapPath: String,
) {
  companion object {
    /**
     * Shared instance for sessions without modules; its empty paths mean modules are off.
     */
    @JvmField
    val DISABLED: Cpp20ModulesContext = Cpp20ModulesContext("", "", "")

    /** The session's modules: off until it has a C++20 module mapping, else in its modules folder. */
    @JvmStatic
    fun create(context: ClangDaemonContext): Cpp20ModulesContext {
      if (context.remoteWorkspace.cpp20ModuleMapping == null) return DISABLED
      val dir = context.clangdModulesPath
      // For example, a modules path /m gives /m/module.modulemap and /m/cpp20.modulemap.
      return Cpp20ModulesContext(dir, "$dir/module.modulemap", "$dir/cpp20.modulemap")
    }
  }
}
