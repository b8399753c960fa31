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
    @JvmField
    val DISABLED: Cpp20ModulesContext = Cpp20ModulesContext("", "", "")
  }
}
