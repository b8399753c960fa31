// Stand-in for the IntelliJ Platform's StatusText: the text an empty list or table shows in its middle.
package com.intellij.util.ui

import javax.swing.JComponent

class StatusText(private val owner: JComponent) {
  private var text = ""

  fun getText(): String = text

  fun setText(text: String): StatusText = apply {
    this.text = text
    owner.repaint()
  }
}
