/*
 * Abstracts a disposable Swing component that shows HTML for a named check.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ClangTidyHtmlDescriptionPane: Disposable {
  val component: JComponent
  fun loadHtml(html: String, checkName: String)
}
