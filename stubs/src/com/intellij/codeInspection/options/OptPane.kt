// Stand-in for the IntelliJ Platform's declarative inspection options: a pane of controls bound to the inspection's fields.
package com.intellij.codeInspection.options

import com.intellij.openapi.util.text.HtmlChunk

interface OptComponent

/** A text field holding a list, bound to the field [bindId]. */
class OptExpandableString(val bindId: String, val label: String, val separator: String, val description: HtmlChunk? = null) : OptComponent {
  fun description(description: HtmlChunk): OptExpandableString = OptExpandableString(bindId, label, separator, description)
}

class OptPane(val components: List<OptComponent>) {
  companion object {
    @JvmStatic
    fun pane(vararg components: OptComponent): OptPane = OptPane(components.toList())

    @JvmStatic
    fun expandableString(bindId: String, label: String, separator: String): OptExpandableString = OptExpandableString(bindId, label, separator)
  }
}
