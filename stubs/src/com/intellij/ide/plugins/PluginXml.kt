// Host stand-in: reads the plug-in's META-INF/plugin.xml, as the IntelliJ Platform does when it loads a plug-in.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointDeclaration(val name: String, val interfaceName: String?, val beanClass: String?, val area: String?)

/** One extension element: its tag attributes and its child elements' text. */
class ExtensionElement(val attributes: Map<String, String>, val element: Element)

class ActionDeclaration(val id: String, val className: String, val text: String?)

object PluginXml {
  val applicationServices = LinkedHashMap<String, String>()
  val projectServices = LinkedHashMap<String, String>()
  val extensionPoints = LinkedHashMap<String, ExtensionPointDeclaration>()
  val extensions = LinkedHashMap<String, MutableList<ExtensionElement>>()
  val registryKeys = LinkedHashMap<String, String>()
  val actions = LinkedHashMap<String, ActionDeclaration>()

  init {
    // Descriptors named by <depends config-file> are not merged in, unlike the platform.
    val url = PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml")
    if (url != null) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      for (points in root.children("extensionPoints")) {
        for (ep in points.children("extensionPoint")) {
          // A bare name gets the prefix com.intellij., where the platform prefixes the declaring
          // plug-in's id.
          val name = ep.attr("qualifiedName") ?: ("com.intellij." + ep.attr("name"))
          extensionPoints[name] = ExtensionPointDeclaration(name, ep.attr("interface"), ep.attr("beanClass"), ep.attr("area"))
        }
      }
      // Only <action> elements directly under <actions> are read, unlike the platform, which also
      // registers those nested in <group>.
      for (group in root.children("actions")) {
        for (action in group.children("action")) {
          actions[action.attr("id")!!] = ActionDeclaration(action.attr("id")!!, action.attr("class")!!, action.attr("text"))
        }
      }
      for (group in root.children("extensions")) {
        val ns = group.attr("defaultExtensionNs") ?: "com.intellij"
        for (ext in group.children(null)) {
          val name = "$ns.${ext.tagName}"
          val attrs = LinkedHashMap<String, String>()
          for (i in 0 until ext.attributes.length) attrs[ext.attributes.item(i).nodeName] = ext.attributes.item(i).nodeValue
          when (name) {
            "com.intellij.applicationService" -> applicationServices[attrs["serviceInterface"] ?: attrs["serviceImplementation"]!!] = attrs["serviceImplementation"]!!
            "com.intellij.projectService" -> projectServices[attrs["serviceInterface"] ?: attrs["serviceImplementation"]!!] = attrs["serviceImplementation"]!!
            "com.intellij.registryKey" -> registryKeys[attrs["key"]!!] = attrs["defaultValue"] ?: ""
            else -> extensions.getOrPut(name) { ArrayList() }.add(ExtensionElement(attrs, ext))
          }
        }
      }
    }
  }

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

  private fun Element.children(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
