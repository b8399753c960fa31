package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.util.registry.Registry;
import org.jetbrains.annotations.NotNull;

/**
 * How much the clangd client logs, set by the registry key {@code clion.clangd.debug.level}: off, warn, info or trace.
 */
public enum ClangDebugLevel {
  /**
   * Declared from least to most logging; the isXOrMore checks compare by this order.
   */
  OFF, WARN, INFO, TRACE;

  private static @NotNull ClangDebugLevel current() {
    try {
      // Read on every call, so a registry change takes effect at once; case and surrounding spaces
      // are ignored.
      return valueOf(Registry.get("clion.clangd.debug.level").asString().trim().toUpperCase());
    }
    catch (IllegalArgumentException e) {
      // An unknown value counts as WARN, not OFF.
      return WARN;
    }
  }

  public static boolean isWarnOrMore() {
    return current().compareTo(WARN) >= 0;
  }

  public static boolean isInfoOrMore() {
    return current().compareTo(INFO) >= 0;
  }

  public static boolean isTraceOrMore() {
    return current().compareTo(TRACE) >= 0;
  }
}
