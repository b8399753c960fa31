// Stand-in for the IntelliJ Platform's NaturalComparator: orders texts as people do, numbers in them by their value.
package com.intellij.openapi.util.text

object NaturalComparator : Comparator<String> {
  private val chunks = Regex("\\d+|\\D+")

  override fun compare(a: String, b: String): Int {
    val left = chunks.findAll(a).map { it.value }.iterator()
    val right = chunks.findAll(b).map { it.value }.iterator()
    while (left.hasNext() && right.hasNext()) {
      val x = left.next()
      val y = right.next()
      val result = if (x[0].isDigit() && y[0].isDigit()) compareValuesBy(x, y, { it.trimStart('0').length }, { it.trimStart('0') })
                   else x.compareTo(y, ignoreCase = true)
      if (result != 0) return result
    }
    return compareValues(left.hasNext(), right.hasNext()).takeIf { it != 0 } ?: a.compareTo(b)
  }
}
