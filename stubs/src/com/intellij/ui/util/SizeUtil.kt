// Stand-in for the IntelliJ Platform's component size helpers.
package com.intellij.ui.util

import java.awt.Component

val Component.preferredWidth: Int get() = preferredSize.width
