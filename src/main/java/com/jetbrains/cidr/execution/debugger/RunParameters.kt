package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration

/**
 * What a debug session runs: the program's command line, under the debugger that [debuggerDriverConfiguration] makes.
 */
class RunParameters(val commandLine: GeneralCommandLine, val debuggerDriverConfiguration: DebuggerDriverConfiguration)
