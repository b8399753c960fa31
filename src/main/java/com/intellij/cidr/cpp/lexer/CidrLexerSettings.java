/*
 * Settings are built in two steps: forLanguage or forPreprocessor fixes the language and the
 * preprocessor flag, the allow calls switch extensions on, and build copies everything into final
 * fields that CidrLexer reads directly. A standard left unset is resolved at build time to the
 * latest one for the language. Once an extension is switched on, the builder cannot switch it off,
 * and each build gives a new, unchanging settings object.
 */
package com.intellij.cidr.cpp.lexer;

import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the lexer knows: the language and its standard, which decide the keywords; the extensions whose keywords it
 * takes (GCC's {@code __auto_type}, MSVC's, Clang's nullability qualifiers, {@code __builtin_available}); and whether
 * it lexes preprocessor directives ({@code #include} as one token).
 */
public final class CidrLexerSettings {
  final @NotNull OCLanguageKind language;
  final @NotNull OCLanguageStandard standard;
  /**
   * Fixed by the factory used: only forPreprocessor sets it.
   */
  final boolean preprocessor;
  final boolean availabilityExpression;
  final boolean gccAutoType;
  final boolean msvcExtensions;
  final boolean nullabilityKeywords;

  private CidrLexerSettings(@NotNull Builder builder) {
    language = builder.myLanguage;
    // Without setLanguageStandard, C++ gets latestCpp and every other language gets latestC.
    standard = builder.myStandard != null ? builder.myStandard
               : language.isCpp() ? OCLanguageStandard.latestCpp() : OCLanguageStandard.latestC();
    preprocessor = builder.myPreprocessor;
    availabilityExpression = builder.myAvailabilityExpression;
    gccAutoType = builder.myGccAutoType;
    msvcExtensions = builder.myMsvcExtensions;
    nullabilityKeywords = builder.myNullabilityKeywords;
  }

  public static @NotNull Builder forLanguage(@NotNull OCLanguageKind language) {
    return new Builder(language, false);
  }

  /** A lexer of preprocessor directives in C++ text. */
  public static @NotNull Builder forPreprocessor() {
    // Preprocessor text is lexed as C++, so the C++ keyword sets apply.
    return new Builder(CLanguageKind.CPP, true);
  }

  public static final class Builder {
    private final @NotNull OCLanguageKind myLanguage;
    private final boolean myPreprocessor;
    /**
     * Null until setLanguageStandard is called; build replaces null with a default.
     */
    private @Nullable OCLanguageStandard myStandard;
    private boolean myAvailabilityExpression;
    private boolean myGccAutoType;
    private boolean myMsvcExtensions;
    private boolean myNullabilityKeywords;

    /**
     * Private, so every builder comes from forLanguage or forPreprocessor.
     */
    private Builder(@NotNull OCLanguageKind language, boolean preprocessor) {
      myLanguage = language;
      myPreprocessor = preprocessor;
    }

    public @NotNull Builder allowAvailabilityExpression() {
      myAvailabilityExpression = true;
      return this;
    }

    public @NotNull Builder allowGccAutoType() {
      myGccAutoType = true;
      return this;
    }

    public @NotNull Builder allowMsvcExtensions() {
      myMsvcExtensions = true;
      return this;
    }

    public @NotNull Builder allowNullabilityKeywords() {
      myNullabilityKeywords = true;
      return this;
    }

    public @NotNull Builder setLanguageStandard(@NotNull OCLanguageStandard standard) {
      myStandard = standard;
      return this;
    }

    public @NotNull CidrLexerSettings build() {
      return new CidrLexerSettings(this);
    }
  }
}
