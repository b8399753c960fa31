/*
 * Gathers data-flow-analysis input tuples for one file, either from a started clangd session or
 * from a stateless indexer run, and shows them as text in a temporary editor tab. Either fetcher's
 * list can be passed to showTuplesInEditor, which formats it with tuplesToString.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerCustomTasksBuilder
import com.jetbrains.cidr.util.waitCancelAndWriteActionAware
import java.util.function.Supplier

internal fun showTuplesInEditor(project: Project, tuples: List<DFARawTuple>, fileName: String) {
  val content = tuplesToString(tuples)

  FileEditorManager.getInstance(project)
    .openFile(
      LightVirtualFile(fileName, content),
      true
    )
}

private fun tuplesToString(fileTuples: List<DFARawTuple>): String {
  val builder = StringBuilder()
  // Duplicates are dropped first, so the count and listing include each equal tuple once.
  builder.append("Count: ${fileTuples.toSet().size}").appendLine()
  // Functions are listed in sorted key order.
  val functionToTuples = fileTuples.toSet().groupBy { it.function }.toSortedMap()
  for ((function, functionTuples) in functionToTuples) {
    builder.append("Function: $function").appendLine()
    // Relations keep first-seen order rather than sorted order.
    val relationToTuples = functionTuples.groupBy { it.relation }
    for ((rel, tuples) in relationToTuples) {
      builder.append("\t$rel:").appendLine()
      // Sorting the string forms keeps the output stable across runs.
      tuples.map { it.toString() }.sorted().forEach {
        builder.append("\t\t$it").appendLine()
      }
    }
  }

  return builder.toString()
}

internal fun getDfaInputFromClangd(project: Project, file: VirtualFile): List<DFARawTuple>? {
  // Throws if no provider exists or its service has not started.
  val service = ClangLanguageServiceProvider.getProvider(project)?.ifStarted!!

  return service.computeWithOpenedAndParsed(file) {
    it?.let {
      // Effectively waits without timeout for the tuples.
      @Suppress("UNCHECKED_CAST")
      (waitCancelAndWriteActionAware(it.dfaInput, Long.MAX_VALUE, "dfaInput") as Supplier<List<DFARawTuple>>?)?.get()
    }
  }
}

internal fun getDfaInputFromIndexer(project: Project, file: VirtualFile): List<DFARawTuple> {
  val service = ClangLanguageServiceProvider.getProvider(project)?.orStartStatelessIndexer!!
  // Files without DFA options yield an empty list.
  val config = service.clangIdeFacade.getDFAOptions(project, file) ?: return emptyList()
  val tasksBuilder = ClangdIndexerCustomTasksBuilder(service)
  // The result handle is taken before the tasks run and is filled by the run below.
  val answer = tasksBuilder.addDfaInput(config, listOf(file))[file]
  service.runCustomTasks(listOf(file), tasksBuilder.create()) { it.waitForResult() }
  // A missing handle or null result becomes an empty list.
  return answer?.get()?.toList().orEmpty()
}
