package com.jetbrains.cidr.lang.workspace.compiler

/**
 * The family of a compiler, which decides how its switches and output are read.
 */
abstract class OCCompilerKind(val displayName: String) {
  /**
   * Each kind is a singleton object, so kinds compare by identity, and displayName is only for
   * showing.
   */
  override fun toString(): String = displayName
}

object UnknownCompilerKind : OCCompilerKind("Unknown")

object GCCCompilerKind : OCCompilerKind("GCC")

object ClangCompilerKind : OCCompilerKind("Clang")

object AppleClangCompilerKind : OCCompilerKind("AppleClang")

object ClangClCompilerKind : OCCompilerKind("clang-cl")

object MSVCCompilerKind : OCCompilerKind("MSVC")

object NVCCCompilerKind : OCCompilerKind("NVCC")
