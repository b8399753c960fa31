// Stand-in for the IntelliJ Platform's DataManager: the data context of a component comes from the data providers
// registered on it and on the components around it.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.JComponent

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

class DataManager private constructor() {
  /** The context of the focused component. */
  fun getDataContext(): DataContext = getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)

  fun getDataContext(component: Component?): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = generateSequence(component) { it.parent }.filterIsInstance<JComponent>()
      .firstNotNullOfOrNull { (it.getClientProperty(DataProvider::class.java) as? DataProvider)?.getData(key.name) } as T?
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance

    @JvmStatic
    fun registerDataProvider(component: JComponent, provider: DataProvider) = component.putClientProperty(DataProvider::class.java, provider)
  }
}
