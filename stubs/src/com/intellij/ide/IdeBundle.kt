// Stand-in for the IntelliJ Platform's IdeBundle: the platform's texts that the plug-in shows.
package com.intellij.ide

object IdeBundle {
  private val texts = mapOf(
    "action.expand.all" to "Expand All",
    "action.collapse.all" to "Collapse All",
    "command.select.all" to "Select All",
    "command.unselect.all" to "Unselect All",
    "button.restore.defaults" to "Restore Defaults",
  )

  @JvmStatic
  fun message(key: String): String = texts[key] ?: key
}
