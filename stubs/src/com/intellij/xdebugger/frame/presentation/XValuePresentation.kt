// Stand-in for the IntelliJ Platform's debugger value presentation: a value renders itself through a text renderer.
package com.intellij.xdebugger.frame.presentation

abstract class XValuePresentation {
  abstract fun renderValue(renderer: XValueTextRenderer)

  open fun getType(): String? = null

  interface XValueTextRenderer {
    fun renderValue(value: String)
    fun renderStringValue(value: String)
    fun renderComment(comment: String)
  }
}
