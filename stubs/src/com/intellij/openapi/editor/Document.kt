// Stand-in for the IntelliJ Platform's Document: the text of a file.
package com.intellij.openapi.editor

interface Document {
  fun getImmutableCharSequence(): CharSequence
  fun getText(): String = getImmutableCharSequence().toString()

  fun getLineStartOffset(line: Int): Int {
    val text = getImmutableCharSequence()
    var offset = 0
    repeat(line) {
      val next = text.indexOf('\n', offset)
      if (next < 0) return text.length
      offset = next + 1
    }
    return offset
  }
}

/** A document whose text can change. */
class DocumentImpl(@Volatile private var text: CharSequence) : Document {
  override fun getImmutableCharSequence(): CharSequence = text
  fun setText(text: CharSequence) { this.text = text }
}
