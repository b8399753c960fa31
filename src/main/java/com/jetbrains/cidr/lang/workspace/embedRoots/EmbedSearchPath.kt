package com.jetbrains.cidr.lang.workspace.embedRoots

/**
 * A directory the compiler searches for `#embed` resources.
 */
data class EmbedSearchPath(val path: String)
