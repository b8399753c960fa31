// Stand-in for the IntelliJ Platform's ShowSettingsUtil: finds a settings page by its id (a project's page or the debugger's) and
// shows it in a dialog with OK, Apply and Cancel; applying stores the states and rebuilds the debug sessions' views.
package com.intellij.openapi.options

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ComponentStore
import com.intellij.openapi.project.Project
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.table.JBTable
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import com.intellij.xdebugger.settings.DebuggerSettingsCategory
import com.intellij.xdebugger.settings.XDebuggerSettings
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.GridBagLayout
import java.awt.HeadlessException
import java.beans.PropertyChangeListener
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.JToolBar
import javax.swing.JTree
import javax.swing.Timer
import javax.swing.border.TitledBorder
import javax.swing.tree.DefaultMutableTreeNode

/**
 * An object here; the platform's ShowSettingsUtil is an abstract class reached through
 * getInstance().
 */
object ShowSettingsUtil {
  /**
   * The pages of the registered settings: the project's (`projectConfigurable`, made for the project) and the debugger's,
   * whose settings are application services, as in the platform.
   */
  fun findConfigurable(id: String, project: Project? = null): SearchableConfigurable? {
    val registered = PluginXml.extensions["com.intellij.projectConfigurable"].orEmpty().firstOrNull { it.attributes["id"] == id }
    if (registered != null && project is ComponentManagerImpl) {
      return project.createInstance(Class.forName(registered.attributes["instance"]!!)) as SearchableConfigurable
    }
    val application = ApplicationManager.getApplication()
    val debuggerSettings = PluginXml.extensions["com.intellij.xdebugger.settings"].orEmpty()
      .map { application.getService(Class.forName(it.attributes["implementation"]!!)) as XDebuggerSettings<*> }
    return debuggerSettings.asSequence()
      .flatMap { settings -> DebuggerSettingsCategory.entries.flatMap { settings.createConfigurables(it) } }
      .filterIsInstance<SearchableConfigurable>()
      .firstOrNull { it.getId() == id }
  }

  fun showSettingsDialog(project: Project?, id: String) {
    val configurable = findConfigurable(id, project) ?: throw IllegalArgumentException("no settings page with id $id")
    println(if (editConfigurable(project, configurable)) "applied" else "cancelled")
  }

  /** Shows the page in a modal dialog; true when it was closed with OK. */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    if (GraphicsEnvironment.isHeadless()) throw HeadlessException("the settings window needs a display")
    var result = false
    ApplicationManager.getApplication().invokeAndWait {
      val dialog = JDialog(null as java.awt.Frame?, configurable.getDisplayName(), true)
      val component = configurable.createComponent()!!
      configurable.reset()
      println("${configurable.getDisplayName()}:")
      print(component, "  ")
      val labels = all(component).filterIsInstance<JLabel>().toList()
      val textChanged = PropertyChangeListener { e -> if (e.newValue is String) println("  " + plain(e.newValue as String)) }
      labels.forEach { it.addPropertyChangeListener("text", textChanged) }
      fun apply() = apply(project, configurable)
      val applyButton = JButton("Apply").apply { addActionListener { apply() } }
      val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        add(JButton("OK").apply { addActionListener { apply(); result = true; dialog.dispose() } })
        add(applyButton)
        add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
      }
      val timer = Timer(300) { applyButton.isEnabled = configurable.isModified() }.apply { start() }
      dialog.contentPane.add(JScrollPane(component), BorderLayout.CENTER)
      dialog.contentPane.add(buttons, BorderLayout.SOUTH)
      dialog.rootPane.defaultButton = buttons.getComponent(0) as JButton
      dialog.pack()
      dialog.setLocationRelativeTo(null)
      dialog.isVisible = true
      timer.stop()
      labels.forEach { it.removePropertyChangeListener("text", textChanged) }
      configurable.disposeUIResources()
    }
    return result
  }

  /** Applies the page, as its OK and Apply do: stores the states, and the debug sessions show their values as they now say. */
  fun apply(project: Project?, configurable: Configurable) {
    configurable.apply()
    ComponentStore.save()
    XDebuggerUtilImpl.rebuildAllSessionsViews(project)
  }

  /** Prints the page's visible controls, as the dialog shows them. */
  fun print(component: Component, indent: String) {
    if (!component.isVisible) return
    val state = if (component.isEnabled) "" else " (disabled)"
    ((component as? JComponent)?.border as? TitledBorder)?.let { println(indent + it.title) }
    when (component) {
      is JCheckBox -> println("$indent[${if (component.isSelected) "x" else " "}] ${component.text}$state")
      is JComboBox<*> -> println("$indent<${component.selectedItem}>$state")
      is JList<*> -> println("$indent" + (0 until component.model.size).map { component.model.getElementAt(it) }.toString() + state)
      is JLabel -> when {
        component.text.isNullOrEmpty() -> component.toolTipText?.let { println("$indent(?) " + plain(it)) }
        component.text != "?" -> println(indent + plain(component.text))
      }
      is JToolBar -> {}
      is JButton -> if (!component.text.isNullOrEmpty()) println("$indent(${component.text})$state")
      is JTextField -> println("$indent[${component.text}]$state")
      is JEditorPane -> println(indent + component.document.getText(0, component.document.length).trim())
      is JTree -> printTree(component, component.model.root as? DefaultMutableTreeNode ?: return, indent)
      is JTable -> printTable(component, indent)
      is Container -> component.components.sortedWith(compareBy({ gridCell(component, it).first }, { gridCell(component, it).second }))
        .forEach { print(it, indent) }
    }
  }

  /** The row and column of a child of a grid, in which the page reads; (0, 0) in other layouts. */
  private fun gridCell(parent: Container, child: Component): Pair<Int, Int> =
    (parent.layout as? GridBagLayout)?.getConstraints(child)?.let { it.gridy to it.gridx } ?: (0 to 0)

  private fun all(component: Component): Sequence<Component> =
    sequenceOf(component) + ((component as? Container)?.components.orEmpty().asSequence().flatMap { all(it) })

  private fun plain(html: String): String =
    html.replace(Regex("<br/?>"), " ").replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">").trim()

  /** The nodes, a level deeper under their parent, with their check boxes. */
  private fun printTree(tree: JTree, root: DefaultMutableTreeNode, indent: String) {
    for (node in root.preorderEnumeration().toList().map { it as DefaultMutableTreeNode }) {
      if (node === root && !tree.isRootVisible) continue
      val box = if (node is CheckedTreeNode) (if (node.isChecked) "[x] " else "[ ] ") else ""
      println(indent + "  ".repeat(node.level - if (tree.isRootVisible) 0 else 1) + box + node)
    }
  }

  /** The column names, then the first rows and the selected ones; an empty table shows its status text. */
  private fun printTable(table: JTable, indent: String) {
    fun row(r: Int) = (0 until table.columnCount).joinToString(" | ") { table.getValueAt(r, it)?.toString() ?: "" }
    println(indent + (0 until table.columnCount).joinToString(" | ") { table.getColumnName(it) })
    if (table.rowCount == 0) (table as? JBTable)?.let { println("$indent(${it.emptyText.getText()})") }
    (0 until minOf(table.rowCount, 3)).forEach { println(indent + row(it)) }
    if (table.rowCount > 3) println("$indent… ${table.rowCount} rows")
    table.selectedRows.forEach { println("$indent> ${row(it)}") }
  }
}
