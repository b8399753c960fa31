// Stand-in for the IntelliJ Platform's AllIcons: the host draws no icons, so each is absent and actions show their text.
package com.intellij.icons

import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Expandall: Icon? = null
    @JvmField val Collapseall: Icon? = null
    @JvmField val Selectall: Icon? = null
    @JvmField val Unselectall: Icon? = null
  }

  object General {
    @JvmField val Warning: Icon? = null
    @JvmField val Reset: Icon? = null
  }
}
