// Stand-in for the IntelliJ Platform's RawCommandLineEditor: a text field holding a command line. The splitter and joiner
// serve the platform's expanded one-item-a-line editor, which the stand-in has not.
package com.intellij.ui

import java.awt.BorderLayout
import java.util.function.Function
import javax.swing.JPanel
import javax.swing.JTextField

class RawCommandLineEditor(splitter: Function<String, List<String>>, joiner: Function<List<String>, String>) :
  JPanel(BorderLayout()), TextAccessor {
  private val field = JTextField()

  init {
    add(field, BorderLayout.CENTER)
  }

  override fun getText(): String = field.text

  override fun setText(text: String) {
    field.text = text
  }
}
