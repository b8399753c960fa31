// Stand-in for the IntelliJ Platform's UIUtil: the component styles.
package com.intellij.util.ui

object UIUtil {
  enum class ComponentStyle { REGULAR, SMALL }
}
