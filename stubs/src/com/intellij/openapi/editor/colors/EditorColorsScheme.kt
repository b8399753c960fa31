// Stand-in for the IntelliJ Platform's editor colour scheme: the text attributes of the highlight keys. The one
// scheme gives errors a red stripe, warnings a yellow one and the weaker kinds none.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class EditorColorsScheme(private val attributes: Map<String, TextAttributes>) {
  fun getAttributes(key: TextAttributesKey?): TextAttributes? {
    var k = key
    while (k != null) {
      attributes[k.externalName]?.let { return it }
      k = k.fallbackAttributeKey
    }
    return null
  }
}

class EditorColorsManager {
  /**
   * A fixed map here; the platform's global scheme is the one chosen in the settings.
   */
  val globalScheme: EditorColorsScheme = EditorColorsScheme(mapOf(
    "ERRORS_ATTRIBUTES" to TextAttributes(Color.RED),
    "WRONG_REFERENCES_ATTRIBUTES" to TextAttributes(Color.RED),
    "WARNING_ATTRIBUTES" to TextAttributes(Color.YELLOW),
    "DEPRECATED_ATTRIBUTES" to TextAttributes(Color.YELLOW),
    "NOT_USED_ELEMENT_ATTRIBUTES" to TextAttributes(null),
    "INFO_ATTRIBUTES" to TextAttributes(null),
    "WEAK_WARNING_ATTRIBUTES" to TextAttributes(null),
  ))

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic
    fun getInstance(): EditorColorsManager = instance
  }
}
