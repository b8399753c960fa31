// Stand-in for the IntelliJ Platform's TextRange and Segment: a range of offsets in a text.
package com.intellij.openapi.util

interface Segment {
  val startOffset: Int
  val endOffset: Int
}

data class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  companion object {
    @JvmStatic
    fun isProperRange(startOffset: Int, endOffset: Int): Boolean = startOffset in 0..endOffset
  }
}
