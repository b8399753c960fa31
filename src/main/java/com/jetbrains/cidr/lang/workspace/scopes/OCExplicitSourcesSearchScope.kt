/*
 * Collects the project's source files from two cached origins and checks whether a single file
 * belongs to them. The first cache walks every content source root using the project file index.
 * It keeps non-directory files that are in source, not in a library, and neither excluded nor
 * ignored. It then adds files from CidrAdditionalProjectSourcesContributor extensions, filtered
 * the same way. The second cache holds OCWorkspace's projectSourceFiles. Each cache is stored on
 * the project under its own key and is recomputed when one of its modification trackers changes.
 */
package com.jetbrains.cidr.lang.workspace.scopes

import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.projectSourceFiles

import java.util.Collections

object OCExplicitSourcesSearchScope {
  private val EXPLICIT_PROJECT_SOURCE_FILES: Key<CachedValue<Collection<VirtualFile>>> = Key.create("EXPLICIT_PROJECT_SOURCE_FILES")
  private val OC_WORKSPACE_SOURCE_FILES: Key<CachedValue<Collection<VirtualFile>>> = Key.create("OC_WORKSPACE_SOURCE_FILES")

  @JvmStatic
  fun getExplicitlySpecifiedProjectSourceFiles(project: Project): Collection<VirtualFile> {
    // buildSet merges both cached collections, so a file reported by both the index walk and
    // OCWorkspace appears only once. A new set is built on every call, while the two collections
    // underneath are reused from their caches.
    return buildSet {
      val indexSources = CachedValuesManager.getManager(project).getCachedValue(project, EXPLICIT_PROJECT_SOURCE_FILES,
                                                                               IndexProjectSourcesProvider(project), false) ?: emptySet()
      addAll(indexSources)
      addAll(getOCWorkspaceSourceFiles(project))
    }
  }

  class IndexProjectSourcesProvider(private val project: Project) : CachedValueProvider<Collection<VirtualFile>> {
    @RequiresReadLock
    override fun compute(): CachedValueProvider.Result<Collection<VirtualFile>> {
      val projectRootManager = ProjectRootManager.getInstance(project)
      val index = projectRootManager.fileIndex
      val fileTypeRegistry = FileTypeRegistry.getInstance()
      val result: MutableSet<VirtualFile> = mutableSetOf()
      for (eachSourceRoot in projectRootManager.contentSourceRoots) {
        // Cancellation is checked per root and per visited file, so a long walk over a large tree
        // can be interrupted.
        ProgressManager.checkCanceled()
        VfsUtilCore.visitChildrenRecursively(eachSourceRoot, object : VirtualFileVisitor<Void?>() {
          override fun visitFile(file: VirtualFile): Boolean {
            ProgressManager.checkCanceled()
            // Returning false stops the visitor from descending, so an excluded or ignored
            // directory's whole subtree is skipped.
            if (index.isExcluded(file) || fileTypeRegistry.isFileIgnored(file)) {
              return false
            }

            // Directories return true so their children are still walked, but only files are
            // collected.
            if (!file.isDirectory && index.isInSource(file) && !index.isInLibrary(file)) {
              result.add(file)
            }

            return true
          }
        })
      }

      // Contributed files are not walked recursively; each one is filtered on its own. Unlike the
      // root walk, a contributed file does not need to be in source, only not ignored, excluded or
      // in a library.
      for (contributor in CidrAdditionalProjectSourcesContributor.EP_NAME.extensionList) {
        ProgressManager.checkCanceled()
        val additionalSources = contributor.getAdditionalSources(project)
        for (file in additionalSources) {
          if (fileTypeRegistry.isFileIgnored(file) || index.isExcluded(file) || index.isInLibrary(file)) {
            continue
          }
          result.add(file)
        }
      }

      // The result is wrapped read-only and tied to the VFS structure, project roots and workspace
      // model trackers. Adding files, changing roots or editing the model therefore forces a
      // recompute.
      return CachedValueProvider.Result.create(
        Collections.unmodifiableCollection(result),
        getIndexProjectSourcesCacheDependencies(project)
      )
    }
  }

  private fun getOCWorkspaceSourceFiles(project: Project): Collection<VirtualFile> {
    return CachedValuesManager.getManager(project).getCachedValue(project, OC_WORKSPACE_SOURCE_FILES,
                                                                  OCWorkspaceProjectSourcesProvider(project), false) ?: emptySet()
  }

  class OCWorkspaceProjectSourcesProvider(private val project: Project) : CachedValueProvider<Collection<VirtualFile>> {
    @RequiresReadLock
    override fun compute(): CachedValueProvider.Result<Collection<VirtualFile>> {
      // This cache is invalidated when any of OCWorkspace's source file, resolve configuration,
      // compiler settings or client version trackers changes.
      val result = Collections.unmodifiableCollection(OCWorkspace.getInstance(project).projectSourceFiles)

      return CachedValueProvider.Result.create(result, getOCWorkspaceSourcesCacheDependencies(project))
    }
  }

  @JvmStatic
      /**
       * Doesn't check [VirtualFileFilter]. Exclusions _must_ be set up in EPs.
       */
  fun isInExplicitProjectSources(project: Project, file: VirtualFile): Boolean {
    // This check skips the index walk cache and the contributors. A file qualifies if the index
    // marks it as in source or OCWorkspace lists it, and it is neither in a library nor excluded.
    // For example, a workspace-listed file inside an excluded folder gives false.
    val index = ProjectRootManager.getInstance(project).fileIndex

    return ((index.isInSource(file)
            || getOCWorkspaceSourceFiles(project).contains(file))
            && !index.isInLibrary(file) && !index.isExcluded(file))
  }

  /**
   * Joins the three index trackers and the four workspace trackers into seven, the same
   * dependencies the two caches use. A value cached against them goes stale whenever either source
   * set may have changed.
   */
  @JvmStatic
  fun getProjectSourcesCacheDependenciesExplicitRootsOnly(
    project: Project
  ): Array<ModificationTracker> =
    getIndexProjectSourcesCacheDependencies(project) + getOCWorkspaceSourcesCacheDependencies(project)

  private fun getIndexProjectSourcesCacheDependencies(project: Project): Array<ModificationTracker> =
    arrayOf(
      VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
      ProjectRootManager.getInstance(project),
      (WorkspaceModel.getInstance(project) as WorkspaceModelInternal).modificationTracker
    )

  private fun getOCWorkspaceSourcesCacheDependencies(project: Project): Array<ModificationTracker> {
    val workspaceModificationTrackers = OCWorkspace.getInstance(project).modificationTrackers

    return arrayOf(
      workspaceModificationTrackers.sourceFilesTracker,
      workspaceModificationTrackers.resolveConfigurationsTracker,
      workspaceModificationTrackers.compilerSettingsTracker,
      workspaceModificationTrackers.clientVersionTracker
    )
  }
}
