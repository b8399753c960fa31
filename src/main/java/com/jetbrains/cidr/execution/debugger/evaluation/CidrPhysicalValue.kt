package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.openapi.util.Key

/**
 * A value of the debugged program. The keys, set on a debug process, change how its values are shown.
 */
abstract class CidrPhysicalValue {
  /**
   * Both keys hold Boolean flags; an unset key reads as null rather than false.
   */
  companion object {
    /** The values' addresses are left out of their presentation. */
    @JvmField
    val DO_NOT_SHOW_ADDRESSES: Key<Boolean> = Key.create("CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES")

    /** A value's text is shown as rich text, as the renderers give it. */
    @JvmField
    val THREAT_VALUE_AS_RICH_TEXT: Key<Boolean> = Key.create("CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT")
  }
}
