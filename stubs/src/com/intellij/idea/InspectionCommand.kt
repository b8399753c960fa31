// The launcher's `inspection SHORTNAME`: shows an inspection's options in a window with OK and Cancel, as the inspection
// settings do, and prints them. OK keeps what was changed; Cancel puts the inspection's options back as they were.
package com.intellij.idea

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.options.OptExpandableString
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.ui.DocumentAdapter
import java.lang.reflect.Modifier
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

object InspectionCommand {
  fun run(project: Project, shortName: String) {
    val profile = ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
    val tool = profile.getInspectionTools(null).firstOrNull { it.getID() == shortName }?.tool
               ?: throw IllegalArgumentException("no inspection $shortName")
    val saved = options(tool).associateWith { it.get(tool) }
    val dialog = object : DialogWrapper(project, true) {
      init {
        init()
        title = tool.getDisplayName()
      }

      override fun createCenterPanel(): JComponent = tool.createOptionsPanel() ?: paneControls(tool) ?: JLabel("No options")
    }
    if (!dialog.showAndGet()) saved.forEach { (field, value) -> field.set(tool, value) }
  }

  /** The inspection's options pane as Swing controls bound to its fields, as the platform shows it; null without options. */
  private fun paneControls(tool: InspectionProfileEntry): JComponent? {
    val options = tool.getOptionsPane().components.filterIsInstance<OptExpandableString>().ifEmpty { return null }
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    for (option in options) {
      val field = options(tool).first { it.name == option.bindId }
      panel.add(JLabel(option.label))
      panel.add(JTextField(field.get(tool) as String).apply {
        document.addDocumentListener(object : DocumentAdapter() {
          override fun textChanged(e: DocumentEvent) = field.set(tool, text)
        })
      })
    }
    return panel
  }

  private fun options(tool: InspectionProfileEntry) = generateSequence<Class<*>>(tool.javaClass) { it.superclass }
    .flatMap { it.declaredFields.asSequence() }.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }.toList()
}
