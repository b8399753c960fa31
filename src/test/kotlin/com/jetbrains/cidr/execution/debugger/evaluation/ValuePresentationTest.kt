/*
 * Checks the number formatters and the combined multi-format presentation against fixed numbers.
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.jetbrains.cidr.execution.debugger.CidrNumberFormat
import com.jetbrains.cidr.execution.debugger.CidrNumberPadding
import com.jetbrains.cidr.execution.debugger.CidrValuePresentationSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigInteger

class ValuePresentationTest {
  @Test
  fun `numbers are formatted with and without padding`() {
    val n = BigInteger.valueOf(0x1234)
    // Unpadded output drops leading zeros; PAD_TO_SIZE fills the 4-byte value to 8 hex digits,
    // grouped in fours with an apostrophe.
    assertEquals("0x1234", formatHexValue(n, 4))
    assertEquals("0x0000'1234", formatHexValue(n, 4, padding = CidrNumberPadding.PAD_TO_SIZE))
    // -1 in 4 bytes prints as its two's complement, all ones.
    assertEquals("0xffff'ffff", formatHexValue(BigInteger.valueOf(-1), 4))
    // 0x1234 is 4660; decimal groups digits by three, and the minus sign stays in front.
    assertEquals("4'660", formatDecValue(n))
    assertEquals("-1'234'567", formatDecValue(BigInteger.valueOf(-1234567)))
    // 4660 is 11064 in octal, written with a leading 0 and grouped by three.
    assertEquals("011'064", formatOctValue(n, 4))
    assertEquals("0b101", formatBinValue(BigInteger.valueOf(5), 2))
    // 5 in 2 bytes is padded to 16 bits, grouped by eight.
    assertEquals("0b00000000'00000101", formatBinValue(BigInteger.valueOf(5), 2, padding = CidrNumberPadding.PAD_TO_SIZE))
  }

  @Test
  fun `several formats are rendered with their names`() {
    val settings = CidrValuePresentationSettings(setOf(CidrNumberFormat.DEC, CidrNumberFormat.HEX))
    val text = StringBuilder()
    createFormattedNumberPresentation(BigInteger.TEN, 1, "char", settings).renderValue(object : XValuePresentation.XValueTextRenderer {
      override fun renderValue(value: String) { text.append(value) }
      override fun renderStringValue(value: String) { text.append(value) }
      override fun renderComment(comment: String) { text.append(comment) }
    })
    // Hex comes before decimal even though the set lists DEC first, and each value is labelled
    // with its format name.
    assertEquals("hex: 0xa, dec: 10", text.toString())
  }
}
