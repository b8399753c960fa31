// Stand-in for the IntelliJ Platform's CollectionListModel: a Swing list model over a list of items.
package com.intellij.ui

import javax.swing.AbstractListModel

class CollectionListModel<T>(items: Collection<T>) : AbstractListModel<T>() {
  private val list = ArrayList(items)

  /**
   * A copy taken at each call, so later changes do not show in it; the platform returns an
   * unmodifiable view instead.
   */
  val items: List<T> get() = ArrayList(list)

  override fun getSize(): Int = list.size

  override fun getElementAt(index: Int): T = list[index]

  fun add(item: T) {
    list.add(item)
    fireIntervalAdded(this, list.size - 1, list.size - 1)
  }

  fun remove(index: Int): T = list.removeAt(index).also { fireIntervalRemoved(this, index, index) }

  fun replaceAll(items: List<T>) {
    val oldSize = list.size
    list.clear()
    if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1)
    list.addAll(items)
    if (list.isNotEmpty()) fireIntervalAdded(this, 0, list.size - 1)
  }
}
