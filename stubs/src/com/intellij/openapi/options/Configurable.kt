// Stand-in for the IntelliJ Platform's Configurable and SearchableConfigurable: a settings page with apply, reset and isModified.
package com.intellij.openapi.options

import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  @Throws(ConfigurationException::class)
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}
