package com.jetbrains.cidr.execution.debugger.backend.lldb.lang

import com.intellij.lang.Language

/**
 * LLDB's command language, spoken in the debugger console.
 */
object LLDBLanguage : Language("LLDB")
