// Stand-in for the IntelliJ Platform's extension points: extensions come from plugin.xml and are created on first use.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.ExtensionElement
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.ComponentManagerImpl
import java.util.concurrent.ConcurrentHashMap

open class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    get() = com.intellij.openapi.application.ApplicationManager.getApplication().extensionArea.getExtensions(name)

  fun getExtensions(): List<T> = extensionList

  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

class ExtensionsArea(private val owner: ComponentManagerImpl) {
  private val created = ConcurrentHashMap<String, List<Any>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensions(name: String): List<T> =
    created.computeIfAbsent(name) { PluginXml.extensions[name].orEmpty().map { create(name, it) } } as List<T>

  private fun create(name: String, ext: ExtensionElement): Any {
    val loader = javaClass.classLoader
    val beanClass = PluginXml.extensionPoints[name]?.beanClass
    val implementation = ext.attributes["implementation"] ?: ext.attributes["implementationClass"] ?: ext.attributes["instance"]
    if (beanClass == null && implementation != null) return owner.createInstance(Class.forName(implementation, true, loader))
    val bean = Class.forName(beanClass!!, true, loader).getDeclaredConstructor().newInstance()
    for ((key, value) in ext.attributes) {
      var type: Class<*>? = bean.javaClass
      while (type != null) {
        // Attributes bind to fields by field name here, whereas the platform binds them through
        // the bean's @Attribute annotations, whose names can differ.
        val field = type.declaredFields.firstOrNull { it.name == key }
        if (field != null) {
          field.isAccessible = true
          field.set(bean, when (field.type) {
            Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> value.toBoolean()
            Int::class.javaPrimitiveType -> value.toInt()
            else -> value
          })
          break
        }
        type = type.superclass
      }
    }
    return bean
  }
}
