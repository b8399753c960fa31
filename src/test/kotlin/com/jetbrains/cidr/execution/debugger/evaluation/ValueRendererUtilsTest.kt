/*
 * Checks how ValueRendererUtils reads typed tokens built by token, and how it handles quoted C
 * strings and template type names.
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValueRendererUtilsTest {
  /**
   * Wraps content in the opening marker, the type letter and the closing marker that the parser
   * expects.
   */
  private fun token(type: Char, content: String) = "\u00FE$type$content\u00FEE"

  @Test
  fun `a rich number is read as the hex settings say`() {
    val settings = CidrDebuggerSettings.getInstance()
    settings.isHexFormattingEnabled = true
    settings.isHexAsSecondaryFormattingEnabled = true
    // With hex as secondary, a decimal primary followed by a matching bracketed hex gives the
    // decimal; 0x61 is 97.
    assertEquals("97", ValueRendererUtils.extractRichValueNumber(token('N', "97") + " [" + token('N', "0x61") + "] " + token('S', "'a'")))
    // A mismatched secondary, 0x62 against 97, yields null.
    assertNull(ValueRendererUtils.extractRichValueNumber(token('N', "97") + " [" + token('N', "0x62") + "]"))
    settings.isHexAsSecondaryFormattingEnabled = false
    // With hex as primary, 0xff is read back as 255.
    assertEquals("255", ValueRendererUtils.extractRichValueNumber(token('N', "0xff")))
    settings.isHexFormattingEnabled = false
    assertNull(ValueRendererUtils.extractRichValueNumber(token('N', "0xff")))
    // A token with no closing marker is rejected.
    assertNull(ValueRendererUtils.extractRichValueNumber("\u00FEN97"))
  }

  @Test
  fun `a quoted C string is recognised and unescaped`() {
    val value = "0x0000555555556004 \"tab\\there\\x41\\101\""
    assertTrue(ValueRendererUtils.isQuotedString(value))
    // getRawString strips the address and quotes and unescapes \t but leaves \x41 and \101 as
    // written; unescapeForRichString turns each of those into A.
    assertEquals("tab\there\\x41\\101", ValueRendererUtils.getRawString(value))
    assertEquals("AA", ValueRendererUtils.unescapeForRichString("\\x41\\101"))
    assertEquals("hi", ValueRendererUtils.extractRichValueStringContent(token('S', "u8\"hi\"")))
    assertEquals("std::vector<std::basic_string>", ValueRendererUtils.shortenTemplateType("std::vector<std::basic_string<char> >"))
  }
}
