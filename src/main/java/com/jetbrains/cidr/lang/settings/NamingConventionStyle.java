package com.jetbrains.cidr.lang.settings;

/**
 * How the header of a source file is named after it.
 */
public enum NamingConventionStyle {
  /**
   * The only constant, so every style is NONE.
   */
  NONE
}
