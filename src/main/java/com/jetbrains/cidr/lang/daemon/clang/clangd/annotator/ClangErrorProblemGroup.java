package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.Nullable;

/**
 * The problem group of a clang error, named by clang's name of the diagnostic.
 */
public final class ClangErrorProblemGroup implements ClangProblemGroup {
  private final @Nullable String myCode;

  public ClangErrorProblemGroup(@Nullable String code) {
    myCode = code;
  }

  @Override
  public @Nullable String getProblemName() {
    // Null when the diagnostic has no code; the group then has no name.
    return myCode;
  }
}
