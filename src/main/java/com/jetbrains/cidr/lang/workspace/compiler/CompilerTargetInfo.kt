package com.jetbrains.cidr.lang.workspace.compiler

/**
 * The architecture a compiler builds for.
 */
enum class CompilerTargetInfo {
  /**
   * The only architecture listed; no other target can be expressed.
   */
  x86_64
}
