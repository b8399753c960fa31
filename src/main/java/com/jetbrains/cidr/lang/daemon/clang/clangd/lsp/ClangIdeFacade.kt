/*
 * Declares the IDE-side operations the clangd LSP code relies on: looking up files and documents,
 * file facades and open requests, and building compilation commands and resolve info
 * asynchronously. It also supplies per-file inspection settings (clang-tidy, clazy, DFA, unused
 * includes) and schedules outgoing messages. Typed user-data keys for the related configuration
 * live in the companion.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner
import org.jetbrains.annotations.NonNls
import java.util.Optional
import java.util.concurrent.CompletableFuture

interface ClangIdeFacade {
  /** Returns the file for the given URL, or null if there is none */
  fun getVirtualFile(@NonNls url: String): VirtualFile?
  fun getDocument(file: VirtualFile): Document?
  fun getOpenRequests(project: Project, file: VirtualFile): List<OpenRequestId>
  fun isModified(file: VirtualFile): Boolean
  /**
   * May return null. The overload below, which also takes a Document, always returns a facade.
   */
  fun getFileFacade(file: VirtualFile): ClangFileFacade?
  fun getFileFacade(file: VirtualFile, document: Document): ClangFileFacade

  fun getResolveInfoForFile(project: Project, vf: VirtualFile): CompletableFuture<ClangUtils.ResolveInfo?>
  /**
   * Results arrive through a CompletableFuture that may complete with null. The interner parameter
   * itself may also be null.
   */
  fun getCompilationCommandAsync(converter: ClangUrlConverter,
                                   project: Project,
                                   file: VirtualFile,
                                   @NonNls pathToMacrosFile: String,
                                   cpp20ModulesContext: Cpp20ModulesContext,
                                   interner: OCWorkspaceInterner?): CompletableFuture<ClangdCompilationCommand?>

  fun getClangTidyConfig(project: Project, file: VirtualFile): ClionClangTidyConfigParams?
  fun getUnusedIncludesInspectionMode(project: Project, file: VirtualFile): UnusedIncludesInspectionMode?
  fun getClazyConfig(project: Project, file: VirtualFile): CLionClazyConfigParams?

  fun getDFAOptions(project: Project, file: VirtualFile): ClionClangDFAConfigParams?
  fun getPsiModificationCounter(project: Project): Long?

  fun sendMessageLater(runnable: Runnable)
  /**
   * Stop is declared alongside sendMessageLater; this interface does not define how the two
   * interact.
   */
  fun stop()

  companion object {
    @JvmField
    val CLANG_TIDY_CONFIG: Key<String> = Key.create("CLANG_TIDY_CONFIG")
    @JvmField
    val CLION_CLANG_TIDY_CONFIG: Key<String> = Key.create("CLION_CLANG_TIDY_CONFIG")
    @JvmField
    val CLION_CLANG_TIDY_OPTIONS: Key<List<ClangTidyCheckOption>> = Key.create("CLION_CLANG_TIDY_OPTIONS")
    // Because the value type is Optional, a key set to an empty Optional can be told apart from a
    // key that was never set.
    @JvmField
    val CLANG_DFA_CONFIG: Key<Optional<ClionClangDFAConfigParams>> = Key.create("CLANG_DFA_CONFIG")
  }
}
