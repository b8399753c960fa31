/*
 * Tests that PathEnvVariableCombiningMap, split on ':', combines a new PATH with the one it holds
 * while other keys are simply replaced.
 */
package com.jetbrains.cidr.toolchains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PathEnvVariableCombiningMapTest {
  @Test
  fun `a second PATH is combined with the first`() {
    val env = PathEnvVariableCombiningMap(HashMap(), ':')
    env["PATH"] = "/usr/bin:/bin"
    env.putAll(mapOf("PATH" to "/opt/cc/bin:/bin", "CC" to "gcc"))
    // New entries come first, then old ones not already there: "/opt/cc/bin:/bin" plus "/usr/bin",
    // with the second "/bin" dropped.
    assertEquals("/opt/cc/bin:/bin:/usr/bin", env["PATH"])
    assertEquals("gcc", env["CC"])
    env["CC"] = "clang"
    // CC is not combined; the new value replaces "gcc".
    assertEquals("clang", env["CC"])
  }
}
