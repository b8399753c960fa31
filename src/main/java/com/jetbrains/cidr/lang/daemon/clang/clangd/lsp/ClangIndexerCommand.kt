package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.vfs.VirtualFile

/** A command to an indexer clangd and its argument: pause, resume, or cancel the work on some files or on all. */
class ClangIndexerCommand private constructor(val command: String, val argument: String) {
  val isPause: Boolean get() = command == PAUSE
  val isResume: Boolean get() = command == RESUME

  /**
   * trim drops the trailing space when there is no argument, so CANCEL_ALL prints as "cancelAll".
   */
  override fun toString(): String = "$command $argument".trim()

  companion object {
    private const val PAUSE = "pause"
    private const val RESUME = "resume"

    /** Cancels the work on the files, given by path, one a line. */
    fun CANCEL(files: List<VirtualFile>): ClangIndexerCommand = ClangIndexerCommand("cancel", files.joinToString("\n") { it.path })

    fun CANCEL_ALL(): ClangIndexerCommand = ClangIndexerCommand("cancelAll", "")
  }
}
