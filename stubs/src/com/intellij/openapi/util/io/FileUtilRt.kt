// Stand-in for the IntelliJ Platform's FileUtilRt: file-name and file-content helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtilRt {
  /**
   * A name like .gitignore stays whole; the platform returns empty.
   */
  @JvmStatic
  fun getNameWithoutExtension(name: String): String = name.lastIndexOf('.').let { if (it > 0) name.substring(0, it) else name }

  @JvmStatic
  fun getExtension(name: String): String = name.lastIndexOf('.').let { if (it >= 0) name.substring(it + 1) else "" }

  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic
  fun loadFile(file: File): String = file.readText()
}
