// Stand-in for the GUI designer runtime's GridLayoutManager, GridConstraints and Spacer: the designer's grid of rows and
// columns, laid out by Swing's GridBagLayout. A cell that wants to grow takes the extra space first; an indent is 10 px.
package com.intellij.uiDesigner.core

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent

class GridConstraints(val row: Int, val column: Int, val rowSpan: Int, val colSpan: Int, val anchor: Int, val fill: Int,
                      val hSizePolicy: Int, val vSizePolicy: Int, val minimumSize: Dimension?, val preferredSize: Dimension?,
                      val maximumSize: Dimension?, val indent: Int, val useParentLayout: Boolean) {
  companion object {
    const val ANCHOR_CENTER = 0
    const val ANCHOR_WEST = 8
    const val ANCHOR_NORTHWEST = 9 // north (1) and west
    const val FILL_NONE = 0
    const val FILL_HORIZONTAL = 1
    const val FILL_VERTICAL = 2
    const val FILL_BOTH = FILL_HORIZONTAL or FILL_VERTICAL
    const val SIZEPOLICY_FIXED = 0
    const val SIZEPOLICY_CAN_SHRINK = 1
    const val SIZEPOLICY_CAN_GROW = 2
    const val SIZEPOLICY_WANT_GROW = 4
  }
}

/** A grid of [rowCount] by [columnCount] cells, [margin] around it and the gaps between cells (-1: the default gap). */
class GridLayoutManager(private val rowCount: Int, private val columnCount: Int, private val margin: Insets, hGap: Int, vGap: Int) :
  GridBagLayout() {
  private val hGap = if (hGap < 0) 5 else hGap
  private val vGap = if (vGap < 0) 5 else vGap

  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    val c = constraints as GridConstraints
    if (comp is JComponent) {
      c.minimumSize?.let { comp.minimumSize = it }
      c.preferredSize?.let { comp.preferredSize = it }
      c.maximumSize?.let { comp.maximumSize = it }
    }
    super.addLayoutComponent(comp, GridBagConstraints().apply {
      gridx = c.column
      gridy = c.row
      gridwidth = c.colSpan
      gridheight = c.rowSpan
      weightx = weight(c.hSizePolicy)
      weighty = weight(c.vSizePolicy)
      fill = when (c.fill) {
        GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL
        GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL
        GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH
        else -> GridBagConstraints.NONE
      }
      // Anchors other than west and northwest fall back to centre, unlike the designer runtime,
      // which honours every anchor.
      anchor = when (c.anchor) {
        GridConstraints.ANCHOR_WEST -> GridBagConstraints.WEST
        GridConstraints.ANCHOR_NORTHWEST -> GridBagConstraints.NORTHWEST
        else -> GridBagConstraints.CENTER
      }
      insets = Insets(if (c.row == 0) margin.top else vGap, (if (c.column == 0) margin.left else hGap) + 10 * c.indent,
                      if (c.row + c.rowSpan == rowCount) margin.bottom else 0,
                      if (c.column + c.colSpan == columnCount) margin.right else 0)
    })
  }

  private fun weight(policy: Int): Double = when {
    policy and GridConstraints.SIZEPOLICY_WANT_GROW != 0 -> 1.0
    policy and GridConstraints.SIZEPOLICY_CAN_GROW != 0 -> 0.01
    else -> 0.0001 // a little, so that a grid with no growing cell keeps to its anchors rather than to the middle
  }
}

/** An empty cell that takes the space its constraints give it. */
class Spacer : JComponent()
