package com.jetbrains.cidr.lang.settings

/**
 * The functions the data flow analysis takes as allocating memory, and as freeing it.
 */
object DfaMemoryLeakSettings {
  /**
   * realloc is listed only as allocating.
   */
  val allocatingFunctions: List<String> = listOf("malloc", "calloc", "realloc", "strdup", "strndup", "aligned_alloc")
  /**
   * free is the only function taken as freeing.
   */
  val deallocatingFunctions: List<String> = listOf("free")
}
