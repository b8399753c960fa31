/*
 * The CUDA language kind, which counts as C++ as well as CUDA.
 */
package com.jetbrains.cidr.lang

enum class CUDALanguageKind(override val displayName: String) : OCLanguageKind {
  CUDA("CUDA");

  override val isCpp: Boolean get() = true
  override val isCuda: Boolean get() = true
}
