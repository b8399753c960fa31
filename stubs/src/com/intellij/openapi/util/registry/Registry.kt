// Stand-in for the IntelliJ Platform's Registry: keys and defaults come from plugin.xml; -Dkey=value overrides a default.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import java.util.MissingResourceException

class RegistryValue(val key: String, private val defaultValue: String?) {
  fun asString(): String = System.getProperty(key) ?: defaultValue
                           ?: throw MissingResourceException("Registry key $key is not declared", Registry::class.java.name, key)

  fun asBoolean(): Boolean = asString().toBoolean()

  fun asInteger(): Int = asString().toInt()

  /** A value is fixed for the run (its default or -D), so the listener is never told of a change. */
  fun addListener(listener: RegistryValueListener, parent: Disposable) {}
  /** Whether the value is this option (of a key whose value is one of several options). */
  fun isOptionEnabled(option: String): Boolean = asString() == option

  override fun toString(): String = "$key=${asString()}"
}

interface RegistryValueListener {
  fun afterValueChanged(value: RegistryValue) {}
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key, PluginXml.registryKeys[key])

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean =
    if (System.getProperty(key) != null || key in PluginXml.registryKeys) get(key).asBoolean() else defaultValue
}
