package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * The project's scope for loading clang-tidy's check options; it ends when the project closes.
 */
@Service(Service.Level.PROJECT)
class ClangTidyCheckOptionsScopeHolder(val coroutineScope: CoroutineScope)
