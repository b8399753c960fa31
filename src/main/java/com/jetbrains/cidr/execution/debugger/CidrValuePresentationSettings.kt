package com.jetbrains.cidr.execution.debugger

/**
 * Formats go into a Set, so each one appears at most once per value.
 */
enum class CidrNumberFormat {
  HEX,
  DEC,
  OCT,
  BIN
}

enum class CidrNumberPadding {
  NONE,
  PAD_TO_SIZE
}

/**
 * How a number value is shown: in which formats, and whether it is padded to the size of its type.
 */
data class CidrValuePresentationSettings(val formats: Set<CidrNumberFormat> = emptySet(),
                                         val padding: CidrNumberPadding = CidrNumberPadding.NONE)
