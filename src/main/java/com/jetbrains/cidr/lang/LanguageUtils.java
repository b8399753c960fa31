/*
 * Holds one process-wide instance, created when the class loads, that owns a single token-type
 * provider; getInstance and getTokenTypeProvider always return those same objects.
 */
package com.jetbrains.cidr.lang;

import com.intellij.cidr.cpp.lexer.CidrTokenTypeProvider;
import org.jetbrains.annotations.NotNull;

/**
 * The C/C++ language's shared parts: its token types.
 */
public final class LanguageUtils {
  private static final LanguageUtils INSTANCE = new LanguageUtils();

  private final @NotNull CidrTokenTypeProvider myTokenTypeProvider = new CidrTokenTypeProvider();

  public static @NotNull LanguageUtils getInstance() {
    return INSTANCE;
  }

  public @NotNull CidrTokenTypeProvider getTokenTypeProvider() {
    return myTokenTypeProvider;
  }
}
