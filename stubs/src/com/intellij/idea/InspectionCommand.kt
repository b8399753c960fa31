// The launcher's `inspection SHORTNAME`: shows an inspection's options in a window with OK and Cancel, as the inspection
// settings do, and prints them. OK keeps what was changed; Cancel puts the inspection's options back as they were.
package com.intellij.idea

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import java.lang.reflect.Modifier
import javax.swing.JComponent
import javax.swing.JLabel

object InspectionCommand {
  fun run(project: Project, shortName: String) {
    val profile = ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
    val tool = profile.getInspectionTools(null).firstOrNull { it.getID() == shortName }?.getTool()
               ?: throw IllegalArgumentException("no inspection $shortName")
    val saved = options(tool).associateWith { it.get(tool) }
    val dialog = object : DialogWrapper(project, true) {
      init {
        init()
        setTitle(tool.getDisplayName())
      }

      override fun createCenterPanel(): JComponent = tool.createOptionsPanel() ?: JLabel("No options")
    }
    if (!dialog.showAndGet()) saved.forEach { (field, value) -> field.set(tool, value) }
  }

  private fun options(tool: InspectionProfileEntry) = generateSequence<Class<*>>(tool.javaClass) { it.superclass }
    .flatMap { it.declaredFields.asSequence() }.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }.toList()
}
