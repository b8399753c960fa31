/*
 * Runs a subclass's doScan against the project's module and clang-tidy state services. Callers use
 * scan, which calls doScan and, when C++20 modules are enabled, reads the module count before and
 * after for a trace log line.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrLog
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil

sealed class ClangScanEvent(protected val project: Project) {
    @JvmField
    protected val myModulesState: CppModulesState = project.service()
    @JvmField
    protected val myClangTidyFilesState: ClangTidyFilesState = project.service()

    protected abstract suspend fun doScan()

    suspend fun scan() {
        if (!CppModulesStateUtil.areCpp20ModulesEnabled()) {
            // With modules disabled, doScan still runs, but no counts are read or logged.
            return doScan()
        }

        val prevSize = getSize()
        doScan()
        val newSize = getSize()

        if (CidrLog.LOG.isTraceEnabled) {
            CidrLog.LOG.trace("C++20 modules scanning: $this, $prevSize -> $newSize")
        }
    }

    // The module count is only needed for trace logging
    private fun getSize(): Int {
        if (CidrLog.LOG.isTraceEnabled) {
            // The count is read only when tracing, since byPath hands the lambda the path-keyed
            // module collection.
            return myModulesState.byPath { it.size }
        }
        return -1
    }

    override fun toString() = javaClass.simpleName
}
