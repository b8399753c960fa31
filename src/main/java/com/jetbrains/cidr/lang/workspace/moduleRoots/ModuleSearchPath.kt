package com.jetbrains.cidr.lang.workspace.moduleRoots

/**
 * A directory the compiler searches for prebuilt modules.
 */
data class ModuleSearchPath(val path: String)
