// Stand-in for the IntelliJ Platform's Document: the text of a file.
package com.intellij.openapi.editor

interface Document {
  fun getImmutableCharSequence(): CharSequence
  fun getText(): String = getImmutableCharSequence().toString()

  val textLength: Int get() = getImmutableCharSequence().length

  val charsSequence: CharSequence get() = getImmutableCharSequence()

  val lineCount: Int get() = getImmutableCharSequence().count { it == '\n' } + 1

  fun getLineNumber(offset: Int): Int = (0 until offset).count { getImmutableCharSequence()[it] == '\n' }

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence): Unit = throw UnsupportedOperationException("read-only document")

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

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

  fun getLineEndOffset(line: Int): Int {
    val start = getLineStartOffset(line)
    return getImmutableCharSequence().indexOf('\n', start).let { if (it < 0) textLength else it }
  }
}

/** A document whose text can change. */
class DocumentImpl(@Volatile private var text: CharSequence) : Document {
  override fun getImmutableCharSequence(): CharSequence = text
  fun setText(text: CharSequence) { this.text = text }
  /**
   * The edit runs without a write action here, whereas the platform's document asserts that one is
   * held.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    text = StringBuilder(text).replace(startOffset, endOffset, s.toString()).toString()
  }
}
