package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * A diagnostic of clang-tidy (or clazy): its message, the check that reports it, and its offset in the file.
 */
data class ClangTidyDiagnostic(val message: String, val diagnosticName: String, val fileOffset: Int)
