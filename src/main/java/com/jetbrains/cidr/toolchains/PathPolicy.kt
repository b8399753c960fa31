package com.jetbrains.cidr.toolchains

/**
 * Where new entries go when a PATH-like variable is combined with another value.
 */
enum class PathPolicy {
  PREPEND,
  APPEND
}

/**
 * Combines two PATH-like values: the [newPath] entries go before or after the [oldPath] ones, as [policy] says.
 * An entry that is in both is kept once, at its first place; empty entries are dropped.
 */
fun addPath(oldPath: String, newPath: String, separator: Char, policy: PathPolicy): String {
  val (first, second) = when (policy) {
    PathPolicy.PREPEND -> newPath to oldPath
    PathPolicy.APPEND -> oldPath to newPath
  }
  // For example, old "a:b" and new "b:c" give "b:c:a" with PREPEND and "a:b:c" with APPEND.
  return (first.split(separator) + second.split(separator)).filter { it.isNotEmpty() }.distinct().joinToString(separator.toString())
}
