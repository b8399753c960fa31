/*
 * Groups one workspace's data, its resolve configurations and its file pointers as one unit. dump
 * writes the workspace data first, then each configuration's data.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.util.containers.ContainerUtil

internal class WorkspaceStateHolder private constructor (
  val workspaceData: WorkspaceData,
  val configurations: List<OCResolveConfigurationImpl>,
  val filePointers: OCWorkspaceFilePointers
) {
  fun dump(out: Appendable) {
    workspaceData.dump(out)
    configurations.forEach { it.data.dump(out) }
  }

  companion object {
    /**
     * The empty state's file pointers are tied to the given parent disposable.
     */
    fun createNewEmptyState(parent: Disposable) = WorkspaceStateHolder(
      WorkspaceData(0),
      emptyList(),
      OCWorkspaceFilePointers(parent)
    )

    /**
     * toList copies the caller's list, so later changes to that list are not seen here.
     */
    internal fun newStateWith(unmodifiableData: WorkspaceData, unmodifiableConfigurations: List<OCResolveConfigurationImpl>, filePointers: OCWorkspaceFilePointers) = WorkspaceStateHolder(
      unmodifiableData,
      ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigurations.toList()),
      filePointers
    )
  }
}
