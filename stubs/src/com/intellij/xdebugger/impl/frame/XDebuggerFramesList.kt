// Stand-in for the IntelliJ Platform's frames list of the Debug tool window; only its type is used.
package com.intellij.xdebugger.impl.frame

import javax.swing.JList

class XDebuggerFramesList : JList<Any>()
