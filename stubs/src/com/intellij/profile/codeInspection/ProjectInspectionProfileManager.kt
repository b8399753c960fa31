// Stand-in for the IntelliJ Platform's project inspection profile manager: the one profile of a project, made of the
// inspections plugin.xml registers.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project

class ProjectInspectionProfileManager(private val project: Project) {
  private val profile: InspectionProfileImpl by lazy {
    val entries = PluginXml.extensions["com.intellij.localInspection"].orEmpty()
    val tools = entries.map { entry ->
      val tool = Class.forName(entry.attributes["implementationClass"]!!, true, javaClass.classLoader)
        .getDeclaredConstructor().newInstance() as InspectionProfileEntry
      InspectionToolWrapper<InspectionProfileEntry, Any>(tool, entry.attributes["shortName"] ?: tool.getShortName())
    }
    InspectionProfileImpl(PROFILE_NAME, tools, tools.indices.associate { i ->
      tools[i].getID() to (entries[i].attributes["enabledByDefault"] == "true")
    })
  }

  /** The profile of that name; the project has only its own. */
  fun getProfile(name: String): InspectionProfileImpl = profile

  companion object {
    const val PROFILE_NAME: String = "Project Default"

    @JvmStatic
    fun getInstance(project: Project): ProjectInspectionProfileManager = project.getService(ProjectInspectionProfileManager::class.java)
  }
}
