package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.Map;

/**
 * What a clangd session works with.
 */
public interface ClangDaemonContext {
  /** Compile commands given by hand, by file path; "UseThisCommandToParseHeaders" gives the one for headers. */
  Key<Map<String, List<String>>> USER_DEFINED_COMPILATION_COMMANDS = Key.create("USER_DEFINED_COMPILATION_COMMANDS");
}
