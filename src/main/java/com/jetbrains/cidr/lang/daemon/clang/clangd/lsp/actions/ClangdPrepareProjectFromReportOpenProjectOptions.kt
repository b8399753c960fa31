package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.ide.impl.OpenProjectTaskBuilder

/** The options the prepared project opens with: the default ones. */
object ClangdPrepareProjectFromReportOpenProjectOptions : (OpenProjectTaskBuilder) -> Unit {
  /**
   * Empty: every option keeps the builder's default.
   */
  override fun invoke(builder: OpenProjectTaskBuilder) { }
}
