// Stand-in for the IntelliJ Platform's Kotlin UI DSL (version 2): `panel {}` builds a Swing panel of rows,
// groups and indents; the cells' bindings give the DialogPanel its apply, reset and isModified.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.ComponentPredicate
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton

enum class RightGap { SMALL }

enum class Align { FILL }

interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()
  override fun set(value: T) = setter(value)
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  val panel = Panel(dialogPanel)
  panel.init()
  dialogPanel.add(panel.container, BorderLayout.NORTH)
  return dialogPanel
}

/** A column of rows. */
class Panel internal constructor(internal val root: DialogPanel) {
  internal val container = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  fun row(init: Row.() -> Unit): Row = Row(this).also { container.add(it.container); it.init() }

  fun group(title: String, init: Panel.() -> Unit): Row = row {
    val inner = Panel(root).apply(init)
    // A titled border boxes the group here; the platform's group draws its title as a separator
    // line above the rows instead.
    inner.container.border = BorderFactory.createTitledBorder(title)
    cell(inner.container).align(Align.FILL)
  }

  fun rowsRange(init: Panel.() -> Unit): RowsRange = range(0, init)

  fun indent(init: Panel.() -> Unit): RowsRange = range(20, init)

  private fun range(indent: Int, init: Panel.() -> Unit): RowsRange {
    val inner = Panel(root)
    inner.container.border = BorderFactory.createEmptyBorder(0, indent, 0, 0)
    container.add(inner.container)
    inner.init()
    return RowsRange(inner.container)
  }
}

class RowsRange internal constructor(private val container: JPanel) {
  fun visible(isVisible: Boolean): RowsRange = apply { container.isVisible = isVisible }

  fun enabledIf(predicate: ComponentPredicate): RowsRange = apply { enableIf(descendants(container), predicate) }
}

/** One line of cells, laid out left to right; a cell's comment goes below it. */
class Row internal constructor(internal val panel: Panel) {
  internal val container = JPanel(GridBagLayout())
  private val filler = JPanel()
  private var column = 0

  init {
    container.add(filler, GridBagConstraints().apply { gridx = 1000; weightx = 1.0 })
  }

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun comment(text: String): Cell<JLabel> = cell(commentLabel(text))

  fun <T> comboBox(model: ComboBoxModel<T>): Cell<JComboBox<T>> = cell(JComboBox(model))

  fun <T : JComponent> cell(component: T): Cell<T> {
    val constraints = GridBagConstraints().apply { gridx = column++; gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 12) }
    container.add(component, constraints)
    return Cell(component, this, constraints)
  }

  fun visible(isVisible: Boolean): Row = apply { container.isVisible = isVisible }

  internal fun add(component: JComponent, constraints: GridBagConstraints) = container.add(component, constraints)

  internal fun update(component: JComponent, constraints: GridBagConstraints) {
    (container.layout as GridBagLayout).setConstraints(component, constraints)
    if (constraints.fill == GridBagConstraints.BOTH) container.remove(filler)
  }

  internal fun nextColumn(): Int = column++
}

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row, private val constraints: GridBagConstraints) {
  private val root get() = row.panel.root

  fun gap(rightGap: RightGap): Cell<T> = apply {
    constraints.insets = Insets(2, 0, 2, 6)
    row.update(component, constraints)
  }

  fun align(align: Align): Cell<T> = apply {
    constraints.fill = GridBagConstraints.BOTH
    constraints.weightx = 1.0
    row.update(component, constraints)
  }

  fun comment(text: String): Cell<T> = apply {
    val label = commentLabel(text)
    label.border = BorderFactory.createEmptyBorder(0, 24, 0, 0)
    row.add(label, GridBagConstraints().apply { gridx = constraints.gridx; gridy = 1; anchor = GridBagConstraints.WEST })
  }

  fun contextHelp(description: String): Cell<T> = apply {
    // A grey question-mark label with a tooltip, where the platform places its context-help icon.
    val help = JLabel("?").apply { toolTipText = "<html>$description</html>"; foreground = Color.GRAY }
    row.add(help, GridBagConstraints().apply { gridx = row.nextColumn(); gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 12) })
  }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { enableIf(descendants(component), predicate) }

  fun onApply(callback: () -> Unit): Cell<T> = apply { root.applyCallbacks += callback }

  fun onReset(callback: () -> Unit): Cell<T> = apply { root.resetCallbacks += callback }

  fun onIsModified(callback: () -> Boolean): Cell<T> = apply { root.isModifiedCallbacks += callback }
}

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
  component.isSelected = getter()
  onApply { setter(component.isSelected) }
  onReset { component.isSelected = getter() }
  return onIsModified { component.isSelected != getter() }
}

fun <T, C : JComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> {
  @Suppress("UNCHECKED_CAST")
  fun item(): T? = component.selectedItem as T?
  component.selectedItem = prop.get()
  onApply { prop.set(item()) }
  onReset { component.selectedItem = prop.get() }
  return onIsModified { item() != prop.get() }
}

val Cell<JBCheckBox>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(invoke()) }
  }

private fun commentLabel(text: String) = JLabel("<html>$text</html>").apply {
  foreground = Color.GRAY
  font = font.deriveFont(font.size2D - 1)
}

private fun descendants(component: Component): List<Component> =
  listOf(component) + ((component as? Container)?.components.orEmpty().flatMap(::descendants))

/** A component is enabled while all the predicates that it was made to depend on hold. */
private fun enableIf(components: List<Component>, predicate: ComponentPredicate) {
  for (component in components) {
    val jComponent = component as? JComponent ?: continue
    @Suppress("UNCHECKED_CAST")
    val predicates = jComponent.getClientProperty(ENABLED_IF) as MutableList<ComponentPredicate>?
                     ?: ArrayList<ComponentPredicate>().also { jComponent.putClientProperty(ENABLED_IF, it) }
    predicates += predicate
  }
  fun update() {
    for (component in components) {
      @Suppress("UNCHECKED_CAST")
      val predicates = (component as? JComponent)?.getClientProperty(ENABLED_IF) as List<ComponentPredicate>? ?: continue
      component.isEnabled = predicates.all { it() }
    }
  }
  predicate.addListener { update() }
  update()
}

private const val ENABLED_IF = "dsl.enabledIf"
