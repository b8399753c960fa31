/*
 * When C++20 modules are enabled, finds project C++ sources whose text contains "module" through
 * the trigram text index, registers each file not yet in myModulesState, then rebuilds the module
 * map. The search runs on the IO dispatcher inside a read action that accepts raw index data, so
 * it does not wait for indexing to finish.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.find.TextSearchService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processors
import com.intellij.util.indexing.DumbModeAccessType
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.OnlyCppSourcesScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanIndexEvent(project: Project) : ClangScanEvent(project) {
  override suspend fun doScan() {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return

    // don't wait for indices
    val (modules, result) = withContext(Dispatchers.IO) {
      readAction {
        DumbModeAccessType.RAW_INDEX_DATA_ACCEPTABLE.ignoreDumbMode {
          val modules = mutableListOf<VirtualFile>()
          val result = TextSearchService.getInstance().processFilesWithText(
            "module",
            Processors.cancelableCollectProcessor(modules),
            OnlyCppSourcesScope(GlobalSearchScope.projectScope(project))
          )
          modules to result
        }
      }
    }
    // When the index could not answer with trigrams, the collected list is dropped and neither the
    // state nor the map changes.
    if (result == TextSearchService.TextSearchResult.NO_TRIGRAMS) return

    for (vf in modules) {
      // Paths already registered are left untouched; only new files are added.
      if (!myModulesState.hasCppModule(vf.getPath())) {
        CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, vf)
      }
    }
    // Runs once after every addition, even when nothing new was added.
    CppModulesStateUtil.updateModuleMap(myModulesState, project)
  }
}
