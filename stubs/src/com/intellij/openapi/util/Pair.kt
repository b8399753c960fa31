// Stand-in for the IntelliJ Platform's Pair.
package com.intellij.openapi.util

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  fun getFirst(): A = first
  fun getSecond(): B = second
  override fun equals(other: Any?): Boolean = other is Pair<*, *> && first == other.first && second == other.second
  override fun hashCode(): Int = java.util.Objects.hash(first, second)
  override fun toString(): String = "<$first,$second>"

  companion object {
    @JvmStatic
    fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
    @JvmStatic
    fun <A, B> pair(first: A, second: B): Pair<A, B> = Pair(first, second)
  }
}

operator fun <A> Pair<A, *>.component1(): A = first
operator fun <B> Pair<*, B>.component2(): B = second
