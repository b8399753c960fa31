// Stand-in for the IntelliJ Platform's Version: a major.minor.bugfix version, compared part by part.
package com.intellij.openapi.util

class Version(@JvmField val major: Int, @JvmField val minor: Int, @JvmField val bugfix: Int) : Comparable<Version> {
  override fun compareTo(other: Version): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.bugfix })

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  override fun hashCode(): Int = (major * 31 + minor) * 31 + bugfix

  override fun toString(): String = "$major.$minor.$bugfix"
}
