package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * Descriptions of an inspection's checks: HTML pages for a preview, and short tooltips.
 */
interface InspectionDescriptionProvider {
  /** Whether any check has an HTML description, that is whether a preview of the descriptions is worth showing. */
  fun hasAnyHtmlDescription(): Boolean

  /**
   * Should agree with getHtmlDescription returning a non-null value.
   */
  fun hasHtmlDescription(checkName: String): Boolean

  /** The check's HTML description, or null when it has none. */
  fun getHtmlDescription(checkName: String): String?

  fun getTooltip(checkName: String): String?
}
