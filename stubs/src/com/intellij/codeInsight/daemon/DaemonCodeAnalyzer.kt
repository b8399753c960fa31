// Stand-in for the IntelliJ Platform's DaemonCodeAnalyzer. The host highlights a file when it is opened, so a restart
// drops the highlights of the project's open editors as out of date: the next run of the passes makes them anew.
package com.intellij.codeInsight.daemon

import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project

class DaemonCodeAnalyzer(private val project: Project) {
  /**
   * Drops the highlights at once. The platform's restart keeps them and reschedules the passes
   * instead.
   */
  fun restart() {
    for (editor in EditorFactory.getInstance().allEditors) {
      if (editor.project === project) BackgroundUpdateHighlightersUtil.dropHighlights(editor.document)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
  }
}
