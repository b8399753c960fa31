// Stand-in for the IntelliJ Platform's EOFAction of a console (sends end of input); only its type is used.
package com.intellij.execution.actions

import com.intellij.openapi.project.DumbAwareAction

abstract class EOFAction : DumbAwareAction()
