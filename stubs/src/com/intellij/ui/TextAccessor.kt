// Stand-in for the IntelliJ Platform's TextAccessor: a component whose text can be read and set.
package com.intellij.ui

interface TextAccessor {
  fun getText(): String
  fun setText(text: String)
}
