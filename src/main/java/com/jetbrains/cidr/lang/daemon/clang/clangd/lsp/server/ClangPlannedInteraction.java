package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An interaction that says which properties of which files (by URL) it reads.
 */
public interface ClangPlannedInteraction extends ClangInteraction {
  /**
   * Pairs of a file URL and the property read; the list may be null.
   */
  @Nullable List<Pair<String, ClangProperty>> getReadProperties();
}
