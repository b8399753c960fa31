/*
 * An interface giving the text and line start offsets that clangd positions refer to, with an
 * implementation reading both from an IDE Document.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.editor.Document

/** A file's text as clangd's positions refer to it. */
interface ClangFileFacade {
  fun getLineStartOffset(line: Int): Int
  fun getText(): CharSequence
}

class ClangFileFacadeImpl(private val document: Document) : ClangFileFacade {
  override fun getLineStartOffset(line: Int): Int = document.getLineStartOffset(line)
  override fun getText(): CharSequence = document.getImmutableCharSequence()
}
