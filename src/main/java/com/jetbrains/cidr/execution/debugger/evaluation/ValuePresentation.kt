/*
 * Turns a debugger's BigInteger value into hexadecimal, decimal, octal and binary text with digit
 * separators, and wraps that text in XValuePresentation objects. Hex, octal and binary first
 * reduce the number to bytes through getBytes, which sign-extends negatives and can zero-pad to
 * the variable's size; decimal works on the BigInteger directly. createFormattedNumberPresentation
 * renders each format enabled in settings in the fixed order hex, dec, oct, bin, separated by ",
 * ".
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.NlsSafe
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.jetbrains.cidr.execution.debugger.CidrNumberFormat
import com.jetbrains.cidr.execution.debugger.CidrNumberPadding
import com.jetbrains.cidr.execution.debugger.CidrValuePresentationSettings
import java.math.BigInteger

/**
 * Highlighting key for memory addresses, which falls back to the editor's METADATA colour.
 */
internal val POINTER_ATTRIBUTES_KEY = TextAttributesKey.createTextAttributesKey(
    "DEBUGGER_MEMORY_ADDRESS",
    DefaultLanguageHighlighterColors.METADATA
)

/**
 * Default digit separator, giving text such as 1'234.
 */
const val DS = "'"

@JvmOverloads
fun createHexValuePresentation(value: String,
                               type: String?,
                               numberText: String,
                               stringText: String,
                               number: BigInteger,
                               sizeBytes: Int,
                               asSecondaryFormat: Boolean = true): CidrNumberValuePresentation =
    formatHexValue(number, sizeBytes, "").let {
      // Both branches receive the hex text built without separators; the flag only chooses whether
      // it is an additional format beside numberText or the main number text.
      if (asSecondaryFormat) {
        CidrNumberWithAdditionalFormatValuePresentation(value, type, numberText, stringText, it)
      }
      else {
        CidrNumberValuePresentation(value, type, it, stringText)
      }
    }

fun createFormattedNumberPresentation(number: BigInteger, sizeBytes: Int, type: String?, settings: CidrValuePresentationSettings):
    XValuePresentation {
      fun renderHex(renderer: XValuePresentation.XValueTextRenderer) = renderer.renderValue(
          formatHexValue(
          number,
          sizeBytes,
          DS,
          settings.padding
          )
      )

      // Decimal text ignores sizeBytes and padding.
      fun renderDec(renderer: XValuePresentation.XValueTextRenderer) = renderer.renderValue(formatDecValue(number, DS))

      fun renderOct(renderer: XValuePresentation.XValueTextRenderer) = renderer.renderValue(formatOctValue(number, sizeBytes, DS))

      fun renderBin(renderer: XValuePresentation.XValueTextRenderer) = renderer.renderValue(
          formatBinValue(
          number,
          sizeBytes,
          DS,
          settings.padding
          )
      )

      fun renderFormat(renderer: XValuePresentation.XValueTextRenderer, format: CidrNumberFormat, showName: Boolean) {
        when (format) {
          CidrNumberFormat.HEX -> {
            if (showName) renderer.renderComment("hex: ")
            renderHex(renderer)
          }
          CidrNumberFormat.DEC -> {
            if (showName) renderer.renderComment("dec: ")
            renderDec(renderer)
          }
          CidrNumberFormat.OCT -> {
            if (showName) renderer.renderComment("oct: ")
            renderOct(renderer)
          }
          CidrNumberFormat.BIN -> {
            if (showName) renderer.renderComment("bin: ")
            renderBin(renderer)
          }
        }
      }

      return object : XValuePresentation() {
        override fun renderValue(renderer: XValuePresentation.XValueTextRenderer) {
          val desiredFormatsOrder = listOf(CidrNumberFormat.HEX, CidrNumberFormat.DEC, CidrNumberFormat.OCT, CidrNumberFormat.BIN)
          val orderedFormats = desiredFormatsOrder.filter { settings.formats.contains(it) }
          // Labels appear only when several formats are shown, so HEX alone renders the bare hex
          // text, while HEX and DEC render "hex: ..., dec: ...".
          val renderFormatNames = orderedFormats.size > 1
          var first = true
          for (format in orderedFormats) {
            if (!first) renderer.renderComment(", ")
            renderFormat(renderer, format, renderFormatNames)
            first = false
          }
        }

        override fun getType() = type
      }
    }

fun formatDecValue(number: BigInteger, digitSeparator: String = DS): String {
  val nonFormattedNumber = number.toString(10)
  return buildString {
    for (i in nonFormattedNumber.indices) {
      append(nonFormattedNumber[i])
      // Separators go after every third digit from the right. For "-1234" (lastIndex 4), i=1 gives
      // (4-1)%3==0, so the result is -1'234. For "-123", the minus sign check stops "-'123".
      if (((nonFormattedNumber.lastIndex - i) % 3 == 0)
       && ((i != nonFormattedNumber.lastIndex) && (nonFormattedNumber[i] != '-'))) {
        append(digitSeparator)
      }
    }
  }
}

@NlsSafe
fun formatHexValue(number: BigInteger, sizeBytes: Int, digitSeparator: String = DS, padding: CidrNumberPadding = CidrNumberPadding.NONE): String {
  val bytes = getBytes(number, sizeBytes, padding)
  return buildString {
    append("0x")
    if (padding == CidrNumberPadding.NONE) {
      // Only the leading byte uses the non-padded table; every later byte keeps full padded width
      // so that groups stay aligned.
      append(BytePresentations.hexNonPadded[bytes[0].toInt() and 0xFF])
    }
    else {
      append(BytePresentations.hexPadded[bytes[0].toInt() and 0xFF])
    }
    // Separators split bytes into pairs counted from the least significant end. Three bytes group
    // as b0'b1b2, and four bytes as b0b1'b2b3.
    if ((bytes.lastIndex % 2 == 0) && (bytes.lastIndex > 0)) {
      append(digitSeparator)
    }
    for (i in 1 until bytes.size) {
      append(BytePresentations.hexPadded[bytes[i].toInt() and 0xFF])
      if ((bytes.lastIndex - i) % 2 == 0 && i != bytes.lastIndex) {
        append(digitSeparator)
      }
    }
  }
}

@NlsSafe
fun formatOctValue(number: BigInteger, sizeBytes: Int, digitSeparator: String = DS): String {
  val bytes = getBytes(number, sizeBytes)
  // Reading the bytes as unsigned shows a negative value in its two's complement form. For -1 with
  // size 1, the bytes are [0xFF], giving 255 and the text 0377.
  var num = BigInteger(1, bytes)
  
  val digits = mutableListOf<String>()
  var i = 0
  // Zero skips the loop, so the result is just "0". Each pass takes one 3-bit digit, and a
  // separator follows every third digit while higher digits remain.
  while (num != BigInteger.ZERO) {
    digits += num.and(singleOctalDigitMask).toString(8)
    num = num.shiftRight(3)
    i++
    if ((i % 3 == 0) && (num != BigInteger.ZERO)) {
      digits += digitSeparator
    }
  }
  return buildString {
    append("0")
    // Removes leading zero digits so that only the single "0" prefix stays.
    append(digits.reversed().joinToString("").trimStart('0'))
  }
}

/**
 * The value 7, which selects the lowest three bits.
 */
private val singleOctalDigitMask = BigInteger.ONE.shiftLeft(3).subtract(BigInteger.ONE)

@NlsSafe
fun formatBinValue(number: BigInteger, sizeBytes: Int, digitSeparator: String = DS, padding: CidrNumberPadding = CidrNumberPadding.NONE): String {
  val bytes = getBytes(number, sizeBytes, padding)
  return buildString {
    append("0b")
    if (padding == CidrNumberPadding.NONE) {
      append(BytePresentations.binNonPadded[bytes[0].toInt() and 0xFF])
    }
    else {
      append(BytePresentations.binPadded[bytes[0].toInt() and 0xFF])
    }
    // Binary puts a separator between every pair of adjacent bytes.
    for (byte in bytes.drop(1)) {
      append(digitSeparator)
      append(BytePresentations.binPadded[byte.toInt() and 0xFF])
    }
  }
}

@JvmOverloads
fun getBytes(number: BigInteger, sizeInBytes: Int, padding: CidrNumberPadding = CidrNumberPadding.NONE): ByteArray {
  val isNegative = number.signum() == -1
  val bytes = getMinimalByteArray(number)
  // Negatives are always widened to sizeInBytes with 0xFF bytes, for example -1 with size 4
  // becomes FF FF FF FF. Positives get zero bytes only with PAD_TO_SIZE. Arrays already longer
  // than sizeInBytes are returned unchanged.
  return if ((isNegative || (padding == CidrNumberPadding.PAD_TO_SIZE))
        && (bytes.size < sizeInBytes)) {
    (sizeInBytes - bytes.size).let {
      ByteArray(it) { if (isNegative) (-1).toByte() else 0.toByte() } + bytes
    }
  }
  else {
    bytes
  }
}

fun getMinimalByteArray(number: BigInteger): ByteArray = number.toByteArray().let {
  // Drops the sign byte that toByteArray adds when the top bit is set, so 255 becomes [0xFF]
  // instead of [0x00, 0xFF]. Zero stays [0], so the array is never empty.
  if ((it.size > 1) && (it[0].toInt() == 0)) it.copyOfRange(1, it.size) else it
}
