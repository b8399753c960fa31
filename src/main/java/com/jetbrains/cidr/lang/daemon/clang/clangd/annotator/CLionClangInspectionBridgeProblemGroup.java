package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.NotNull;

/**
 * The problem group of a clangd diagnostic that an IDE inspection reports (unused includes): it is that inspection's problem.
 */
public final class CLionClangInspectionBridgeProblemGroup implements ClangProblemGroup {
  private final @NotNull String myInspectionName;
  private final @NotNull String myCode;

  public CLionClangInspectionBridgeProblemGroup(@NotNull String inspectionName, @NotNull String code) {
    myInspectionName = inspectionName;
    myCode = code;
  }

  @Override
  public @NotNull String getProblemName() {
    // The inspection's name, not clang's code, so the highlight sits with that inspection's
    // problems.
    return myInspectionName;
  }

  @Override
  public String toString() {
    // Both names, for logs and debugging.
    return myInspectionName + " (" + myCode + ")";
  }
}
