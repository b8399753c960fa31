package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdConfigurable

/** The fix of a failed Clang-Tidy run: opens the clangd settings page, whose Clang-Tidy part sets how it runs. */
class OpenClangTidySettingsAction : IntentionAction {
  override fun getText(): String = ClangdBundle.message("inspection.clangTidy.open.settings")
  /**
   * The family name is the text, so every instance groups as one.
   */
  override fun getFamilyName(): String = getText()
  /**
   * Always offered, whatever the editor or file.
   */
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = ShowSettingsUtil.showSettingsDialog(project, ClangdConfigurable.ID)
  /**
   * Opening the dialog changes no document, so it needs no write action.
   */
  override fun startInWriteAction(): Boolean = false
}
