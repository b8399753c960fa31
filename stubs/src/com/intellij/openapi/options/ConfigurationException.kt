// Stand-in for the IntelliJ Platform's ConfigurationException: a settings page cannot apply what it shows.
package com.intellij.openapi.options

open class ConfigurationException(message: String?) : Exception(message)
