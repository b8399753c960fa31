// Stand-in for the IntelliJ Platform's default colour-scheme keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object DefaultLanguageHighlighterColors {
  @JvmField val METADATA: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_METADATA")
}
