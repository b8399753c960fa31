// Stand-in for the IntelliJ Platform's DumbAwareAction: an action that works while indexes are being built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

abstract class DumbAwareAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), DumbAware
