/*
 * Walks the project base directory on the IO dispatcher. The walk rebuilds the clang-tidy file
 * list from scratch and adds entries for module files not yet known. Each visited file goes
 * through both checks, the module map is refreshed once afterwards, and the collected tidy files
 * are logged.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangScanLog
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangTraverseUtil
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rescans the whole project for C++20 module files and clang-tidy files
internal class ScanFileSystemEvent(project: Project) : ClangScanEvent(project) {
  override suspend fun doScan() {
    // Without a base path, nothing is walked and the tidy list keeps its old contents.
    val basePath = project.basePath ?: return

    // Clearing first drops tidy files that were deleted since the last scan; module entries are
    // not cleared.
    myClangTidyFilesState.clearClangTidyFiles()

    withContext(Dispatchers.IO) { traverseFiles(File(basePath)) }
    if (CppModulesStateUtil.areCpp20ModulesEnabled()) {
      CppModulesStateUtil.updateModuleMap(myModulesState, project)
    }

    CommonClangTidyUtil.dumpClangTidyFiles(myClangTidyFilesState, ClangScanLog.LOG)
  }

  private fun traverseFiles(baseDir: File) {
    ClangTraverseUtil.traverseFiles(
      baseDir,
      true,
      true,
      Processor<File> { file ->
        ProgressManager.checkCanceled()

        processPossibleModuleFile(file)
        processPossibleClangTidyFile(file)

        // Returning true tells the traversal to go on to the next file.
        true
      }
    )
  }

  private fun processPossibleModuleFile(file: File) {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) {
      return
    }

    val isCpp20ModuleFile = CppModulesStateUtil.isCpp20ModuleFile(file.name)
    // Paths already in the state are left as they are, so repeated scans add each module file
    // once.
    if (isCpp20ModuleFile && !myModulesState.hasCppModule(file.path)) {
      CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, file)
    }
  }

  private fun processPossibleClangTidyFile(file: File) {
    if (CommonClangTidyUtil.isClangTidyFile(file)) {
      myClangTidyFilesState.addClangTidyFile(file)
    }
  }
}
