// Stand-in for the IntelliJ Platform's IdeBorderFactory: a titled border over a group of options.
package com.intellij.ui

import javax.swing.BorderFactory
import javax.swing.border.TitledBorder

object IdeBorderFactory {
  /** A border with the title above the group; the stand-in does not indent it. */
  @JvmStatic
  fun createTitledBorder(title: String, indented: Boolean): TitledBorder = BorderFactory.createTitledBorder(title)
}
