package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.xdebugger.frame.presentation.XValuePresentation

/**
 * A number value, shown as [numberText] followed by its character part [stringText] (e.g. `'a'`), if any.
 */
open class CidrNumberValuePresentation(val value: String,
                                       private val type: String?,
                                       val numberText: String,
                                       val stringText: String) : XValuePresentation() {
  override fun getType(): String? = type

  /**
   * Order: number, the secondary format, then a space and the character part.
   */
  override fun renderValue(renderer: XValueTextRenderer) {
    renderer.renderValue(numberText)
    renderAdditionalFormat(renderer)
    // With no character part nothing follows the number, e.g. 97 [0x61].
    if (stringText.isNotEmpty()) {
      renderer.renderValue(" ")
      // Rendered as a string value so the renderer can style it apart from the number.
      renderer.renderStringValue(stringText)
    }
  }

  /**
   * Nothing by default; subclasses add text between the number and the character part.
   */
  protected open fun renderAdditionalFormat(renderer: XValueTextRenderer) {}
}

/**
 * A number value with its hex form as a secondary format: `97 [0x61] 'a'`.
 */
class CidrNumberWithAdditionalFormatValuePresentation(value: String,
                                                      type: String?,
                                                      numberText: String,
                                                      stringText: String,
                                                      val hexText: String) : CidrNumberValuePresentation(value, type, numberText, stringText) {
  override fun renderAdditionalFormat(renderer: XValueTextRenderer) {
    renderer.renderValue(" [$hexText]")
  }
}
