// Stand-in for the IntelliJ Platform's TextAttributes: how a highlighted range looks; here only its error-stripe colour.
package com.intellij.openapi.editor.markup

import java.awt.Color

class TextAttributes(private val errorStripeColor: Color?) {
  fun getErrorStripeColor(): Color? = errorStripeColor
}
