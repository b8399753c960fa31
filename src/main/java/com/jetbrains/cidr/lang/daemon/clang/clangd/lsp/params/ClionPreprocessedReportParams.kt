package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

import org.eclipse.lsp4j.TextDocumentIdentifier

/** Asks for the preprocessed report of a file; [collectMacros] asks for the macros its compile command defines too. */
data class ClionPreprocessedReportParams(val textDocument: TextDocumentIdentifier, val collectMacros: Boolean)
