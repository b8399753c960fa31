// Stand-in for the IntelliJ Platform's OS: the operating system the IDE runs on.
package com.intellij.util.system

enum class OS {
  Windows, macOS, Linux, Other;

  companion object {
    @JvmField
    val CURRENT: OS = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> macOS
        it.startsWith("linux") -> Linux
        else -> Other
      }
    }
  }
}
