package com.jetbrains.cidr

/**
 * The macros by which code may tell it is being read by the IDE: `__<name>__` for each name, defined as the version number.
 */
object PredefinedVariables {
  /**
   * One name, so one macro: `__CLION_IDE__`.
   */
  @JvmStatic
  fun getIDEVariables(): List<String> = listOf("CLION_IDE")

  /**
   * The value each of those macros is defined to.
   */
  @JvmStatic
  fun getVersionNumber(): String = "1"
}
