// Stand-in for the IntelliJ Platform's Attachment: a named file sent with an error report.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val bytes: ByteArray, val displayText: String) {
  constructor(path: String, content: String) : this(path, content.toByteArray(), content)

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<Attachment> = emptyArray()
  }
}
