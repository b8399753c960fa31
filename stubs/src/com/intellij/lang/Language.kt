// Stand-in for the IntelliJ Platform's Language: a language known by its id.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString(): String = "Language: $id"
}
