/*
 * Declares a single callback that takes a URL and returns a Boolean result.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

interface ClangTidyDescriptionLinkHandler {
  fun openUrl(url: String): Boolean
}
