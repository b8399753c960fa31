package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.editor.Editor

/** What keeps a file open in clangd. */
interface OpenRequestId

/** A file kept open by an editor showing it. */
data class EditorOpenRequestId(val editor: Editor) : OpenRequestId
