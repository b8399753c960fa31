// Stand-in for the IntelliJ Platform's actions: an action with its presentation, updated and performed on an event.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var isVisible: Boolean = true
  var isEnabled: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
}

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation(text).also { it.description = description; it.icon = icon }

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

/** What an action is performed on: the data context of the gesture and a copy of the action's presentation. */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
  val project get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    /** Updates the action on this context, as a menu or a shortcut does before performing it. */
    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext): AnActionEvent {
      val template = action.templatePresentation
      return AnActionEvent(dataContext, Presentation(template.text).also { it.description = template.description; it.icon = template.icon })
    }
  }
}
