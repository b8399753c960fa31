package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

/** clangd's answer to the memory request: its working set, in kilobytes. */
data class ClangMemoryUsageInfo(val workingSet: Long)
