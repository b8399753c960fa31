// Stand-in for the IntelliJ Platform's JBCheckBox: a Swing check box.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox @JvmOverloads constructor(text: String? = null) : JCheckBox(text)
