/*
 * Turns include paths into clang switches and appends each, as one argument, to a wrapped
 * CidrSwitchBuilder; every method returns this builder so calls chain.
 */
package com.jetbrains.cidr.lang.workspace.compiler;

import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import org.jetbrains.annotations.NotNull;

/**
 * Writes search paths and includes as clang's switches.
 */
public final class ClangSwitchBuilder {
  private final @NotNull CidrSwitchBuilder myBuilder;

  public ClangSwitchBuilder(@NotNull CidrSwitchBuilder builder) {
    myBuilder = builder;
  }

  public @NotNull ClangSwitchBuilder withSwitch(@NotNull String aSwitch) {
    myBuilder.addSingleRaw(aSwitch);
    return this;
  }

  public @NotNull ClangSwitchBuilder withQuoteIncludePath(@NotNull String path) {
    return withSwitch("-iquote" + path);
  }

  public @NotNull ClangSwitchBuilder withHeaderSearchPath(@NotNull HeadersSearchPath path) {
    // The switch expression covers every kind, so a new kind fails to compile until it gets a
    // prefix.
    String prefix = switch (path.getKind()) {
      case QUOTE -> "-iquote";
      case USER -> "-I";
      case SYSTEM -> "-isystem";
      case FRAMEWORK -> "-iframework";
    };
    // The path is glued to its prefix in one argument, so a SYSTEM path `/usr/include` becomes
    // `-isystem/usr/include`.
    return withSwitch(prefix + path.getPath());
  }

  public @NotNull ClangSwitchBuilder withForceInclude(@NotNull String path) {
    // Also glued, so `pch.h` becomes `-includepch.h`.
    return withSwitch("-include" + path);
  }
}
