// Stand-in for the IntelliJ Platform's message bundles: texts from messages/*.properties, formatted with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle) }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
