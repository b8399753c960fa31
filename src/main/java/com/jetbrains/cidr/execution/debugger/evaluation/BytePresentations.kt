package com.jetbrains.cidr.execution.debugger.evaluation

/**
 * The text of each byte value 0..255, in hex and in binary, with and without leading zeros.
 */
object BytePresentations {
  /**
   * Indexed by the unsigned value, so mask a Java byte with 0xff first; e.g. 10 gives 0a, a,
   * 00001010 and 1010.
   */
  @JvmField val hexPadded: Array<String> = Array(256) { "%02x".format(it) }
  @JvmField val hexNonPadded: Array<String> = Array(256) { Integer.toHexString(it) }
  @JvmField val binPadded: Array<String> = Array(256) { Integer.toBinaryString(it).padStart(8, '0') }
  @JvmField val binNonPadded: Array<String> = Array(256) { Integer.toBinaryString(it) }
}
