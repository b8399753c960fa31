/*
 * Lets plugins supply the pane that shows clang-tidy check descriptions as HTML:
 * createPaneFromExtensions passes the link handler to each registered provider in turn and returns
 * the first pane offered, or null.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.extensions.ExtensionPointName

interface ClangTidyHtmlDescriptionPaneProvider {
  fun createPane(linkHandler: ClangTidyDescriptionLinkHandler): ClangTidyHtmlDescriptionPane?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ClangTidyHtmlDescriptionPaneProvider> =
      ExtensionPointName.create("clangd.clangTidyHtmlDescriptionPaneProvider")

    @JvmStatic
    fun createPaneFromExtensions(linkHandler: ClangTidyDescriptionLinkHandler): ClangTidyHtmlDescriptionPane? {
      for (provider in EP_NAME.extensionList) {
        val pane = provider.createPane(linkHandler)
        // The first provider to return a pane wins, and the providers after it are not called.
        if (pane != null) return pane
      }
      return null
    }
  }
}
