// Stand-in for the IntelliJ Platform's action that copies a watch; only its type is used.
package com.intellij.xdebugger.impl.frame.actions

import com.intellij.openapi.actionSystem.AnAction

abstract class XCopyWatchAction : AnAction()
