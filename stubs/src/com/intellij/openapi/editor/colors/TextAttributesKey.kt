// Stand-in for the IntelliJ Platform's text attribute keys: a named colour-scheme entry with a fallback.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString(): String = externalName

  companion object {
    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey = TextAttributesKey(externalName, null)

    @JvmStatic
    fun createTextAttributesKey(externalName: String, fallback: TextAttributesKey?): TextAttributesKey = TextAttributesKey(externalName, fallback)
  }
}
