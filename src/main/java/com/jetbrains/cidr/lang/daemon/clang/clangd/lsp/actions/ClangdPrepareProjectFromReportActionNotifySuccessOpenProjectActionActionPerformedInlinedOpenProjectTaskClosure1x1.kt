package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.ide.impl.OpenProjectTaskBuilder

object ClangdPrepareProjectFromReportActionNotifySuccessOpenProjectActionActionPerformedInlinedOpenProjectTaskClosure1x1 : (OpenProjectTaskBuilder) -> Unit {
  override fun invoke(builder: OpenProjectTaskBuilder) { }
}
