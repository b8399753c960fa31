package com.jetbrains.cidr.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.util.waitCancelAware

/**
 * Which files of a batch inspection run go to the indexer together: the run's headers that are parsed in the same
 * translation unit, so that it is parsed once for all of them.
 */
class ClangdIndexerExecutionPlan {
  /**
   * The map is only ever replaced as a whole; volatile makes a reader see the one last assigned.
   */
  @Volatile
  private var headerGroups: Map<VirtualFile, List<VirtualFile>> = emptyMap()

  fun adviseScope(project: Project, facade: ClangIdeFacade, files: Collection<VirtualFile>) {
    val interner = OCWorkspaceInterner()
    // Only headers are grouped, by the entry file of their compilation command; a header without
    // one uses its own URL, so it stands alone.
    val byEntry = files.filter { ClangdBridge.isHeaderFile(project, it) }.groupBy { header ->
      facade.getCompilationCommandAsync(ClangUrlConverter(), project, header, "", Cpp20ModulesContext.DISABLED, interner)
        .waitCancelAware("compilation command")?.ccParams?.entryUri ?: header.url
    }
    // Each header maps to its whole group, itself included: a.h and b.h under main.cpp both give
    // [a.h, b.h].
    headerGroups = byEntry.values.flatMap { group -> group.map { it to group } }.toMap()
  }

  /** The files whose results are computed with the file's: itself and the headers of its group. */
  fun getRelatedFiles(file: VirtualFile): List<VirtualFile> = headerGroups[file] ?: listOf(file)
}
