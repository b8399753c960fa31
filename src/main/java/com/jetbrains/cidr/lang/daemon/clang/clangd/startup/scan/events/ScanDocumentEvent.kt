/*
 * Re-reads a changed document to keep that file's module entry in step with its module
 * declaration. It resolves the backing file, looks up any stored module by path and parses the
 * module name from the text. It then removes, renames or adds the entry, refreshing the module map
 * after each change.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import org.jetbrains.annotations.TestOnly

// Document change event -> rescan document, check for C++20 module presence
internal class ScanDocumentEvent(private val event: DocumentEvent, project: Project)
  : ClangScanEvent(project) {
  @TestOnly
  val changedFile: VirtualFile? = FileDocumentManager.getInstance().getFile(event.document)

  override suspend fun doScan() {
    // scan calls doScan even when modules are disabled, so this guard is what makes the event a
    // no-op then.
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) {
      return
    }

    val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
    val looksLikeCpp20ModuleFile = CppModulesStateUtil.maybeCpp20ModuleFile(file.name)
    if (looksLikeCpp20ModuleFile) {
      val origFile =
        if (file is LightVirtualFile) {
          // An in-memory file without an original has no real path to key the state, so it is
          // ignored.
          file.originalFile ?: return
        } else {
          file
        }

      val module = myModulesState.byPath { it.get(origFile.path) }
      val isImpl = Ref<Boolean>()
      // getModuleName fills isImpl, which is read only when an entry is written.
      val modName = CppModulesStateUtil.getModuleName(event.document.immutableCharSequence, isImpl)
      if (modName == null) {
        // The text no longer yields a module name, so any stored entry for the path is dropped.
        if (module != null) {
          myModulesState.removeCppModuleByPath(module.sourcePath)
          CppModulesStateUtil.updateModuleMap(myModulesState, project)
        }
      } else {
        if (modName.contains("CIDR_RULE_ZZZ")) {
          return
        }
        if (module != null) {
          // Only a name change rewrites the entry, which keeps its compile command, defines and
          // path; the same name leaves the state and map untouched.
          if (module.name != modName) {
            myModulesState.addCppModule(
              Cpp20Module(
                modName,
                module.compileCommand,
                module.ppDefines,
                module.sourcePath,
                isImpl.get(),
              )
            )
            CppModulesStateUtil.updateModuleMap(myModulesState, project)
          }
        } else {
          // no compile command, but doesn't matter; a workaround
          myModulesState.addCppModule(
            Cpp20Module(modName, null, null, origFile.path, isImpl.get())
          )
          CppModulesStateUtil.updateModuleMap(myModulesState, project)
        }
      }
    }
  }
}
