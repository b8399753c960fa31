// Stand-in for the IntelliJ Platform's persistent state: a component's state is kept as XML, per project or per application.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.beans.Introspector
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")

/**
 * Loads and saves PersistentStateComponent states. An application-level state is kept as
 * `<component name="...">` in `options/<file>` under the directory that `idea.config.path` names, a project-level one
 * in `.idea/<file>` under the project's directory;
 * its bean properties (primitives, strings, enums, lists of strings) are `<option name="..." value="..."/>` elements.
 */
object ComponentStore {
  private val components = LinkedHashMap<PersistentStateComponent<*>, ComponentManager>()

  fun load(component: PersistentStateComponent<*>, owner: ComponentManager) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    synchronized(components) { components[component] = owner }
    val file = storageFile(annotation, owner) ?: return
    if (!Files.isRegularFile(file)) return
    val root = Files.newInputStream(file).use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val element = root.children("component").firstOrNull { it.getAttribute("name") == annotation.name } ?: return
    val state = component.getState() ?: return
    val fresh = state.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (property in properties(fresh.javaClass)) {
      val option = element.children("option").firstOrNull { it.getAttribute("name") == property.name } ?: continue
      val type = property.propertyType
      val value: Any? = when {
        List::class.java.isAssignableFrom(type) -> option.children("list").flatMap { it.children("option") }.map { it.getAttribute("value") }
        else -> fromString(type, option.getAttribute("value"))
      }
      property.writeMethod.invoke(fresh, value)
    }
    @Suppress("UNCHECKED_CAST")
    (component as PersistentStateComponent<Any>).loadState(fresh)
  }

  /** Writes the states of all loaded components to their files. */
  fun save() {
    val byFile = synchronized(components) { components.entries.toList() }
      .groupBy({ (component, owner) -> storageFile(component.javaClass.getAnnotation(State::class.java), owner) }, { it.key })
    for ((file, list) in byFile) {
      if (file == null) continue
      val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
      // Every file written here gets a settings root, whereas the platform writes an application
      // root in options files and a project root with version 4 in .idea files.
      val root = document.createElement("settings").also(document::appendChild)
      for (component in list) {
        val state = component.getState() ?: continue
        val element = document.createElement("component").also(root::appendChild)
        element.setAttribute("name", component.javaClass.getAnnotation(State::class.java).name)
        for (property in properties(state.javaClass)) {
          // Every non-null property is written, defaults included, whereas the platform by default
          // leaves out values equal to those of a newly constructed state.
          val value = property.readMethod.invoke(state) ?: continue
          val option = document.createElement("option").also(element::appendChild)
          option.setAttribute("name", property.name)
          if (value is List<*>) {
            val listElement = document.createElement("list").also(option::appendChild)
            for (item in value) document.createElement("option").also(listElement::appendChild).setAttribute("value", item.toString())
          }
          else option.setAttribute("value", if (value is Enum<*>) value.name else value.toString())
        }
      }
      Files.createDirectories(file.parent)
      val transformer = TransformerFactory.newInstance().newTransformer()
      transformer.setOutputProperty(OutputKeys.INDENT, "yes")
      Files.newOutputStream(file).use { transformer.transform(DOMSource(document), StreamResult(it)) }
    }
  }

  private fun storageFile(annotation: State, owner: ComponentManager): Path? {
    val name = annotation.storages.firstOrNull()?.value ?: return null
    if (owner is Project) return Path.of(owner.getBasePath() ?: return null, ".idea", name)
    val dir = System.getProperty("idea.config.path") ?: return null
    return Path.of(dir, "options", name)
  }

  /**
   * Only primitive, String, enum, number and list properties with both accessors are stored here,
   * and lists come back as strings; the platform's serializer also stores nested beans, maps and
   * sets.
   */
  private fun properties(type: Class<*>) = Introspector.getBeanInfo(type).propertyDescriptors.filter {
    it.readMethod != null && it.writeMethod != null && it.propertyType.let { t ->
      t.isPrimitive || t == String::class.java || t.isEnum || List::class.java.isAssignableFrom(t) || t == java.lang.Boolean::class.java ||
      Number::class.java.isAssignableFrom(t)
    }
  }

  private fun fromString(type: Class<*>, text: String): Any = when (type) {
    Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> text.toBoolean()
    Int::class.javaPrimitiveType, Integer::class.java -> text.toInt()
    Long::class.javaPrimitiveType, java.lang.Long::class.java -> text.toLong()
    Double::class.javaPrimitiveType, java.lang.Double::class.java -> text.toDouble()
    String::class.java -> text
    else -> if (type.isEnum) type.enumConstants.first { (it as Enum<*>).name == text } else error("cannot read $type")
  }

  private fun Element.children(tag: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
}
