// Stand-in for the IntelliJ Platform's HighlightDisplayKey: the key of an inspection in a profile, its short name.
package com.intellij.codeInsight.daemon

data class HighlightDisplayKey(val id: String) {
  companion object {
    @JvmStatic
    fun find(id: String): HighlightDisplayKey? = HighlightDisplayKey(id)

    @JvmStatic
    fun getDisplayNameByKey(key: HighlightDisplayKey?): String? = key?.id
  }
}
