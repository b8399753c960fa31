package com.jetbrains.cidr.lang.workspace.compiler

/**
 * Where the CUDA toolkit of a configuration is installed.
 */
class CUDAToolkitInfo(val installPath: String, val isWslInstall: Boolean)
