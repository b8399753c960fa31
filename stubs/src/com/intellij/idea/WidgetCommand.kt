// The launcher's `widget ID [click]`: the project's status-bar widget of that id. As the IDE's status bar does when the
// project's frame opens, the launcher makes the widgets of all registered factories when it opens the project and tells an
// Activatable one that it is shown. The host has no status-bar window, so printing the widget is showing it: it is told
// again that it is shown, then its text and tooltip are printed. `click` clicks it as the user's mouse would.
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.util.ui.update.Activatable
import java.awt.EventQueue
import java.awt.event.MouseEvent

object WidgetCommand {
  private val FACTORIES = ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory")
  private val WIDGETS = Key.create<Map<String, StatusBarWidget>>("launcher.status.bar.widgets")

  /** Makes the project's widgets, shown from then on. */
  fun show(project: Project) {
    val widgets = FACTORIES.extensionList.associate { it.getId() to it.createWidget(project) }
    project.putUserData(WIDGETS, widgets)
    EventQueue.invokeAndWait { widgets.values.forEach { (it as? Activatable)?.showNotify() } }
  }

  fun run(project: Project, args: List<String>) {
    val id = args.first()
    val widget = project.getUserData(WIDGETS)?.get(id) ?: throw IllegalArgumentException("no status-bar widget $id")
    EventQueue.invokeAndWait {
      val component = (widget as CustomStatusBarWidget).getComponent()
      if (args.getOrNull(1) == "click") {
        component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1))
        println("clicked $id")
      }
      else {
        (widget as? Activatable)?.showNotify()
        println("$id: ${(component as TextPanel).text.orEmpty()}")
        println("tooltip: ${component.toolTipText}")
      }
    }
  }
}
