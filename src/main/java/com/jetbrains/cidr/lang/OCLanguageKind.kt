package com.jetbrains.cidr.lang

/**
 * The language a file is compiled as.
 */
interface OCLanguageKind {
  val displayName: String
  /**
   * True for the C++, Objective-C++ and CUDA kinds alike.
   */
  val isCpp: Boolean
  val isCuda: Boolean
}
