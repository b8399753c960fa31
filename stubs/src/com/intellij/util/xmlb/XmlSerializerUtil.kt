// Stand-in for the IntelliJ Platform's XmlSerializerUtil: copies a state bean's fields into another bean of its class.
package com.intellij.util.xmlb

import java.lang.reflect.Modifier

object XmlSerializerUtil {
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    var type: Class<*>? = from.javaClass
    while (type != null && type != Any::class.java) {
      for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers) || Modifier.isFinal(field.modifiers)) continue
        field.isAccessible = true
        field.set(to, field.get(from))
      }
      type = type.superclass
    }
  }
}
