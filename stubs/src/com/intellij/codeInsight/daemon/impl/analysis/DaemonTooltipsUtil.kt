// Stand-in for the IntelliJ Platform's DaemonTooltipsUtil: a highlight's tooltip with a link to a description.
package com.intellij.codeInsight.daemon.impl.analysis

object DaemonTooltipsUtil {
  @JvmStatic
  fun getWrappedTooltipWithCustomReference(message: String, reference: String, showMore: Boolean): String =
    "<html>" + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
    (if (showMore) " <a href=\"$reference\">more...</a>" else "") + "</html>"
}
