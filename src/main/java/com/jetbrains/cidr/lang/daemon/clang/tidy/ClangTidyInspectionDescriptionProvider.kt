package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * Describes clang-tidy's checks by their pages in clang-tidy's documentation: each check with a page has a
 * description that links to it, and the page's address as its tooltip.
 */
class ClangTidyInspectionDescriptionProvider : InspectionDescriptionProvider {
  /**
   * Always true: whether a given check has a page is asked check by check.
   */
  override fun hasAnyHtmlDescription(): Boolean = true

  override fun hasHtmlDescription(checkName: String): Boolean = CommonClangTidyUtil.buildClangTidyHelpPage(checkName).isNotEmpty()

  override fun getHtmlDescription(checkName: String): String? {
    // An empty address means the check has no page; the address serves as both link text and
    // target.
    val page = CommonClangTidyUtil.buildClangTidyHelpPage(checkName).ifEmpty { return null }
    return "<html><body><h2>$checkName</h2><p><a href=\"$page\">$page</a></p></body></html>"
  }

  override fun getTooltip(checkName: String): String? = CommonClangTidyUtil.buildClangTidyHelpPage(checkName).ifEmpty { null }
}
