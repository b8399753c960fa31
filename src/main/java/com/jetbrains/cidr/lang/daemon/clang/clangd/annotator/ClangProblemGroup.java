package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.lang.annotation.ProblemGroup;

/**
 * The problem group of a highlight made from a clangd diagnostic.
 */
public interface ClangProblemGroup extends ProblemGroup {
}
