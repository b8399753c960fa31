package com.jetbrains.cidr.execution.debugger.backend

/**
 * A thread of the debugged process, as the debugger last saw it. Threads are equal when their ids are.
 */
class LLThread(val id: Long, val name: String?, val isFrozen: Boolean) {
  /**
   * Equality and hash ignore name and frozen state, so a newer snapshot of a thread matches an
   * older one in maps and sets.
   */
  override fun equals(other: Any?): Boolean = other is LLThread && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = "thread $id"
}

/**
 * A frame of a thread's stack: its index from the top, its function, and its file and line (1-based) when known.
 */
data class LLFrame(val index: Int, val function: String?, val file: String?, val line: Int)
