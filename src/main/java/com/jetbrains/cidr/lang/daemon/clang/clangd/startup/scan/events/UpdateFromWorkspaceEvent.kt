/*
 * When C++20 modules are enabled, walks the source files of every workspace configuration and, for
 * each file that compiler features or its file name marks as a module, reads the module name from
 * its document and asks clangd's IDE facade for its compilation command. A file listed in several
 * configurations is handled once, keyed by path. Each file with both a name and a command is added
 * to myModulesState. The module map is rewritten once at the end, and only if a module was added.
 * A missing provider or service is logged as an error and ends the scan.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.util.waitCancelAware
import java.util.concurrent.ExecutionException

class UpdateFromWorkspaceEvent(project: Project) : ClangScanEvent(project) {
  override suspend fun doScan() {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return
    checkCanceled()

    val provider = ClangLanguageServiceProvider.getProvider(project)
    if (provider == null) {
      ClangUtils.LOG.error("ClangLanguageServiceProvider not found")
      return
    }
    val service = provider.getOrStart()
    if (service == null) {
      ClangUtils.LOG.error("ClangLanguageService not found")
      return
    }

    // Paths already processed; the first configuration that lists a file decides which compiler
    // settings are used for it.
    val sources = mutableSetOf<String>()
    val converter = service.urlConverter
    val context = Cpp20ModulesContext(service.context.cpp20ModuleMapPath, service.context.cpp20ModulesPath,
                                      service.context.moduleMapPath)
    // One interner passed to every compilation-command request in this scan rather than one per
    // file.
    val uniqueCompilationCommandHolder = OCWorkspaceInterner()
    var needToUpdateModuleMap = false
    for (workspaceInstance in OCWorkspace.getInstance(project).configurations) {
      for (file in workspaceInstance.sources) {
        val name = file.name
        // add returns false for a path seen in an earlier configuration, so duplicates are
        // skipped.
        if (!sources.add(file.path)) continue

        val ocCompilerSettings = workspaceInstance.getCompilerSettings(CLanguageKind.CPP, file)
        val ocCompilerFeatures = ocCompilerSettings.getCompilerFeatures()
        // Either test is enough: a module flag in the compiler features, or a file name the
        // modules utility recognises as a module file.
        if (ocCompilerFeatures[OCCompilerFeatures.IS_MODULE] as? Boolean == true || CppModulesStateUtil.isCpp20ModuleFile(name)) {
          // The document is read under a read action; a file without a loaded document gives a
          // null name, and the fresh Ref is an out value that is never read.
          val moduleName = readAction {
            val document = FileDocumentManager.getInstance().getDocument(file)
            if (document == null) return@readAction null

            CppModulesStateUtil.getModuleName(document.immutableCharSequence, Ref())
          }

          var compilationCommand: ClangdCompilationCommand? = null
          try {
            // Blocks on the async request while honouring cancellation; an ExecutionException is
            // logged and leaves the command null, so that file is skipped.
            compilationCommand = waitCancelAware(
              service.clangIdeFacade.getCompilationCommandAsync(converter, project, file, "", context, uniqueCompilationCommandHolder),
              "compilation command"
            )
          }
          catch (e: ExecutionException) {
            ClangUtils.LOG.error(e)
          }
          if (moduleName != null && compilationCommand != null) {
            needToUpdateModuleMap = true
            myModulesState.addCppModule(Cpp20Module(moduleName, compilationCommand.ccParams, compilationCommand.ppDefines, file.path, false))
          }
        }
      }
    }
    // The map is updated after the whole loop, not once per module.
    if (needToUpdateModuleMap) {
      CppModulesStateUtil.updateModuleMap(myModulesState, project)
    }
  }
}
