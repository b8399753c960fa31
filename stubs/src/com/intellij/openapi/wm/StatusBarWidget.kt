// Stand-in for the IntelliJ Platform's status-bar widgets: a widget, one drawn by its own component, and their factory.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** Disposed when the status bar drops it. */
interface StatusBarWidget : Disposable {
  fun ID(): String

  override fun dispose() {}

  /** How a text or icon widget is drawn; null for a widget that is its own component. */
  fun getPresentation(): WidgetPresentation? = null

  interface WidgetPresentation
}

interface CustomStatusBarWidget : StatusBarWidget {
  fun getComponent(): JComponent
}

/** Registered as `statusBarWidgetFactory` in plugin.xml; makes a project's widget. */
interface StatusBarWidgetFactory {
  fun getId(): String

  fun getDisplayName(): String

  fun isEnabledByDefault(): Boolean = true

  fun createWidget(project: Project): StatusBarWidget
}
