// The launcher's `widget ID [click]`: the status-bar widget that the registered factory of that id makes for the project
// (made on first use, then kept). The host has no status-bar window, so printing the widget is showing it: an Activatable
// widget is told it is shown, then its text and tooltip are printed. `click` clicks it as the user's mouse would.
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
  private val WIDGETS = Key.create<MutableMap<String, StatusBarWidget>>("launcher.status.bar.widgets")

  fun run(project: Project, args: List<String>) {
    val widgets = project.getUserData(WIDGETS) ?: HashMap<String, StatusBarWidget>().also { project.putUserData(WIDGETS, it) }
    val id = args.first()
    val widget = widgets.getOrPut(id) {
      val factory = FACTORIES.extensionList.firstOrNull { it.getId() == id } ?: throw IllegalArgumentException("no status-bar widget $id")
      factory.createWidget(project)
    }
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
