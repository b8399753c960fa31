package com.jetbrains.cidr.lang.daemon.clang

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/**
 * The project's coroutine scope for clangd's work; it ends when the project closes.
 */
@Service(Service.Level.PROJECT)
class ClangdCoroutineService(private val scope: CoroutineScope) {
  /** A scope for one piece of work: it ends with the project, and a failure in it leaves the others running. */
  fun getChildScope(name: String): CoroutineScope =
    CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job) + CoroutineName(name))

  companion object {
    // The platform makes one instance per project and gives it the project's scope; this looks
    // that instance up.
    @JvmStatic
    fun getInstance(project: Project): ClangdCoroutineService = project.getService(ClangdCoroutineService::class.java)
  }
}
