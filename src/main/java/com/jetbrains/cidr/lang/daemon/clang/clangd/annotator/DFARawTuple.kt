package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import kotlinx.serialization.Serializable

/** One finding of clangd's data flow analysis: its kind, the file and range it is about, and its text. */
@Serializable
data class DFARawTuple(val kind: String, val uri: String, val startOffset: Int, val endOffset: Int, val message: String)
