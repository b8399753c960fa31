// Stand-in for the IntelliJ Platform's PsiModificationTracker: a counter of a project's changes to its files.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class PsiModificationTracker {
  private val count = AtomicLong()

  val modificationCount: Long get() = count.get()

  /**
   * Moves only when called, unlike the platform's tracker, which also counts each PSI change by
   * itself.
   */
  fun incModificationCount() { count.incrementAndGet() }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiModificationTracker = project.getService(PsiModificationTracker::class.java)
  }
}
