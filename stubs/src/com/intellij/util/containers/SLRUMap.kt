// Stand-in for the IntelliJ Platform's SLRUMap: a cache with a protected and a probation segment, each least-recently-used.
package com.intellij.util.containers

open class SLRUMap<K, V>(private val protectedQueueSize: Int, private val probationalQueueSize: Int) {
  private val protected = object : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean =
      (size > protectedQueueSize).also { if (it) probational[eldest.key] = eldest.value }
  }
  private val probational = object : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > probationalQueueSize
  }

  /** A hit on probation promotes the entry to the protected segment. */
  operator fun get(key: K): V? {
    protected[key]?.let { return it }
    val value = probational.remove(key) ?: return null
    protected[key] = value
    return value
  }

  fun put(key: K, value: V) {
    protected.remove(key)
    probational[key] = value
  }

  fun clear() {
    protected.clear()
    probational.clear()
  }
}
