// Stand-in for the IntelliJ Platform's OSProcessUtil: the IDE's own process id.
package com.intellij.execution.process

object OSProcessUtil {
  @JvmStatic
  fun getApplicationPid(): String = ProcessHandle.current().pid().toString()
}
