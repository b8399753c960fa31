// Stand-in for the IntelliJ Platform's HtmlBuilder: builds HTML text, escaping what is appended as text.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  fun append(text: String): HtmlBuilder = apply { html.append(escape(text)) }

  fun br(): HtmlBuilder = apply { html.append("<br/>") }

  fun appendLink(target: String, text: String): HtmlBuilder = apply { html.append(HtmlChunk.link(target, text)) }

  fun wrapWithHtmlBody(): HtmlChunk = HtmlChunk.raw("<html><body>$html</body></html>")

  override fun toString(): String = html.toString()

  private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
