/*
 * Kinds of C-family languages; the two C++ kinds report isCpp, and none of them is CUDA.
 */
package com.jetbrains.cidr.lang

enum class CLanguageKind(override val displayName: String, override val isCpp: Boolean) : OCLanguageKind {
  C("C", false),
  CPP("C++", true),
  OBJ_C("Objective-C", false),
  OBJ_CPP("Objective-C++", true);

  override val isCuda: Boolean get() = false
}
