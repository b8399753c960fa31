package com.jetbrains.cidr.lang.workspace.compiler

import java.io.File

/**
 * A header the compiler includes from its precompiled form.
 */
data class PrecompiledInclude(val header: File)
