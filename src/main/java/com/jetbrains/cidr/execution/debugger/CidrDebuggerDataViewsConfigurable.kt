/*
 * Builds the debugger data-view settings page as a Kotlin UI DSL panel. Each checkbox and the
 * combo box are bound to CidrDebuggerSettings through paired getter and setter objects, which
 * DslConfigurableBase uses to reset, apply and detect modification. Which rows appear depends on
 * PRESENT_AS_OBJC and on a registry flag read while the panel is built. Nested options are enabled
 * only while their parent checkbox is ticked in the UI. Natvis search paths are the one value kept
 * outside the bindings: they live in a local list model and are written to NatvisSettings only on
 * apply.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.CollectionListModel
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.and
import com.intellij.ui.util.preferredWidth
import com.intellij.util.system.OS
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings
import java.awt.Component
import java.awt.Dimension
import java.nio.file.Path

/**
 * Configurable for "Debugger | C/C++" or "Debugger | Objective-C" section of the [CidrDebuggerSettings].
 */
class CidrDebuggerDataViewsConfigurable(private val settings: CidrDebuggerSettings) : DslConfigurableBase(),
                                                                                     SearchableConfigurable {

    /**
     * The title switches on PRESENT_AS_OBJC, and getHelpTopic follows the same switch, while getId
     * returns one fixed id in both cases.
     */
    override fun getDisplayName(): String =
        if (PRESENT_AS_OBJC) message("debug.settings.name.objective.c") else message("debug.settings.name.c.cpp")

    /**
     * The registry flag is read once per panel build, so changing it later has no effect until the
     * panel is created again.
     */
    override fun createPanel(): DialogPanel = panel {
        // Type name decoration options are shown only when the frame type decorator is enabled
        val isCxxNameDecorationEnabledInRegistry = Registry.`is`("cidr.debugger.frameTypeDecorator", true)

        group(message("debug.settings.renderers.separator")) {
            // Groups all renderer rows so the trailing comment row sits with them.
            rowsRange {
                row {
                    // This row is hidden when PRESENT_AS_OBJC is true; the Qt row below has no
                    // visibility condition.
                    checkBox(message("debug.settings.enableGNUSTLRenderers.checkbox"))
                        .bindSelected(
                            CidrDebuggerDataViewsStlRenderersEnabledGetter(settings),
                            CidrDebuggerDataViewsStlRenderersEnabledSetter(settings)
                        )
                }.visible(!PRESENT_AS_OBJC)

                row {
                    checkBox(message("debug.settings.qtRenderers.enableQtRenderers"))
                        .bindSelected(
                            CidrDebuggerDataViewsQtRenderersEnabledGetter(settings),
                            CidrDebuggerDataViewsQtRenderersEnabledSetter(settings)
                        )
                }

                // lateinit is needed because the cell is assigned inside the row lambda and read
                // afterwards by enabledIf on the indent block. The row must therefore be built
                // first, or reading the cell throws UninitializedPropertyAccessException.
                lateinit var natvisRenderers: Cell<JBCheckBox>
                rowsRange {
                    row {
                        natvisRenderers = checkBox(message("debug.settings.enableLLDBNatvisRenderers.checkbox"))
                            .contextHelp(getNatvisContextHelp())
                            .bindSelected(
                                CidrDebuggerDataViewsLLDBNatvisRenderersEnabledGetter(settings),
                                CidrDebuggerDataViewsLLDBNatvisRenderersEnabledSetter(settings)
                            )
                    }

                    // enabledIf follows the live checkbox state, not the saved setting. Unticking
                    // Natvis greys out the paths table and the diagnostics combo at once, before
                    // apply.
                    indent {
                        row {
                            label(message("debug.settings.enableLLDBNatvisRenderers.customLocations"))
                        }

                        row {
                            // Search paths are stored in NatvisSettings, not in the settings
                            // object passed to this configurable, so they are wired through custom
                            // apply, reset and modified callbacks.
                            val natvisSettings = NatvisSettings.getInstance()

                            // The lambdas are called again on every apply, reset and modification
                            // check, so they always see the current NatvisSettings values.
                            buildDirectoriesTable(
                                getValuesFromSettings = { natvisSettings.searchPaths },
                                saveValuesToSettings = { natvisSettings.searchPaths = it }
                            )
                        }

                        row {
                            label(message("debug.settings.enableLLDBNatvisRenderers.diagnostics"))
                                .gap(RightGap.SMALL)
                            // EnumComboBoxModel offers every constant of
                            // LLDBNatvisDiagnosticsLevel. bindItem selects the stored level on
                            // reset and writes the chosen item back on apply.
                            comboBox(
                                EnumComboBoxModel(LLDBNatvisDiagnosticsLevel::class.java)
                            ).bindItem(
                                MutableProperty(
                                    CidrDebuggerDataViewsLLDBNatvisDiagnosticsLevelGetter(settings),
                                    CidrDebuggerDataViewsLLDBNatvisDiagnosticsLevelSetter(settings)
                                )
                            )
                        }
                    }.enabledIf(natvisRenderers.selected)
                }

                lateinit var renderers: Cell<JBCheckBox>
                // This whole block, the value renderers and their Cocoa and Core Data children, is
                // shown only when PRESENT_AS_OBJC is true.
                rowsRange {
                    row {
                        renderers = checkBox(message("debug.settings.enableValueRenderers.checkbox"))
                            .bindSelected(
                                CidrDebuggerDataViewsRenderersEnabledGetter(settings),
                                CidrDebuggerDataViewsRenderersEnabledSetter(settings)
                            )
                    }

                    // Assigned inside the row below and read by the nested Core Data row, so it
                    // must be set before that row's enabledIf is evaluated.
                    lateinit var cocoaRenderers: Cell<JBCheckBox>
                    indent {
                        row {
                            // Enabled only while the value-renderers checkbox is ticked.
                            cocoaRenderers = checkBox(message("debug.settings.enableCocoaRenderers.checkbox"))
                                .bindSelected(
                                    CidrDebuggerDataViewsCocoaRenderersEnabledGetter(settings),
                                    CidrDebuggerDataViewsCocoaRenderersEnabledSetter(settings)
                                )
                                .enabledIf(renderers.selected)
                        }

                        indent {
                            row {
                                // Both predicates must hold. For example, with value renderers
                                // ticked but Cocoa unticked, this checkbox is disabled.
                                checkBox(message("debug.settings.enableCoreDataRenderers.checkbox"))
                                    .bindSelected(
                                        CidrDebuggerDataViewsCoreDataRenderersEnabledGetter(settings),
                                        CidrDebuggerDataViewsCoreDataRenderersEnabledSetter(settings)
                                    )
                                    .enabledIf(
                                        renderers.selected and cocoaRenderers.selected
                                    )
                            }
                        }
                    }
                }.visible(PRESENT_AS_OBJC)

                // Shown after the renderer rows whatever PRESENT_AS_OBJC is.
                row {
                    comment(message("debug.settings.renderers.comment"))
                }
            }
        }

        group(message("debug.settings.variables.separator")) {
            row {
                checkBox(message("debug.settings.enableValuesFilter.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsValuesFilterEnabledGetter(settings),
                        CidrDebuggerDataViewsValuesFilterEnabledSetter(settings)
                    )
                    .comment(message("debug.settings.enableValuesFilter.checkbox.hint"))
            }

            row {
                checkBox(message("debug.settings.variables.showUsedFieldsAndGlobals"))
                    .bindSelected(
                        CidrDebuggerDataViewsShowFieldsAndGlobalsGetter(settings),
                        CidrDebuggerDataViewsShowFieldsAndGlobalsSetter(settings)
                    )
                    .comment(message("debug.settings.variables.showUsedFieldsAndGlobals.comment"))
            }

            // Captured so the secondary-hex row below can follow its selection.
            lateinit var hex: Cell<JBCheckBox>
            row {
                hex = checkBox(message("debug.settings.enableHexNumberFormatting.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsHexFormattingEnabledGetter(settings),
                        CidrDebuggerDataViewsHexFormattingEnabledSetter(settings)
                    )
            }

            indent {
                row {
                    // Enabled only while hex formatting is ticked. Its stored value is kept, not
                    // cleared, when it is disabled.
                    checkBox(message("debug.settings.enableHexNumberFormatting.asSecondary.checkbox"))
                        .bindSelected(
                            CidrDebuggerDataViewsHexAsSecondaryFormattingEnabledGetter(settings),
                            CidrDebuggerDataViewsHexAsSecondaryFormattingEnabledSetter(settings)
                        )
                        .enabledIf(hex.selected)
                }
            }

            // Hidden when the frame type decorator registry flag is off.
            row {
                checkBox(message("debug.settings.showTypeTemplateArguments.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsShowTypeTemplateArgumentsGetter(settings),
                        CidrDebuggerDataViewsShowTypeTemplateArgumentsSetter(settings)
                    )
            }.visible(isCxxNameDecorationEnabledInRegistry)
        }

        group(message("debug.settings.frames.separator")) {
            row {
                // The module-name row has no visibility condition; the two rows after it depend on
                // the registry flag.
                checkBox(message("debug.settings.showFrameModule.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsShowFrameModuleNameGetter(settings),
                        CidrDebuggerDataViewsShowFrameModuleNameSetter(settings)
                    )
            }

            row {
                checkBox(message("debug.settings.showFrameFunctionParameterTypes.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsShowFrameFunctionParameterTypesGetter(settings),
                        CidrDebuggerDataViewsShowFrameFunctionParameterTypesSetter(settings)
                    )
            }.visible(isCxxNameDecorationEnabledInRegistry)

            row {
                checkBox(message("debug.settings.showFrameFunctionTemplateArguments.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsShowFrameFunctionTemplateArgumentsGetter(settings),
                        CidrDebuggerDataViewsShowFrameFunctionTemplateArgumentsSetter(settings)
                    )
            }.visible(isCxxNameDecorationEnabledInRegistry)
        }

        // The whole C++ types group is hidden when the registry flag is off.
        group(message("debug.settings.cxxTypes.separator")) {
            row {
                checkBox(message("debug.settings.stripCxxStdAbiVersionNamespace.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsStripCxxStdAbiVersionNamespaceGetter(settings),
                        CidrDebuggerDataViewsStripCxxStdAbiVersionNamespaceSetter(settings)
                    )
                    .comment(message("debug.settings.stripCxxStdAbiVersionNamespace.checkbox.description"))
            }

            row {
                checkBox(message("debug.settings.sugarizeCxxStlTypes.checkbox"))
                    .bindSelected(
                        CidrDebuggerDataViewsSugarizeCxxStlTypesGetter(settings),
                        CidrDebuggerDataViewsSugarizeCxxStlTypesSetter(settings)
                    )
                    .comment(message("debug.settings.sugarizeCxxStlTypes.checkbox.description"))
            }
        }.visible(isCxxNameDecorationEnabledInRegistry)
    }

    override fun getHelpTopic(): String =
        if (PRESENT_AS_OBJC) "reference.idesettings.debugger.objectivec" else "reference.idesettings.debugger.cpp"

    override fun getId(): String = "Debugger.ObjectiveC"

    /**
     * Declared on Row so the table becomes a cell of the row it is called in. The model is filled
     * once from getValuesFromSettings when the panel is built and edited in memory until apply.
     */
    private fun Row.buildDirectoriesTable(
        getValuesFromSettings: () -> List<Path>,
        saveValuesToSettings: (List<Path>) -> Unit
    ) {
        val model = CollectionListModel(getValuesFromSettings())

        // The empty text appears when the model has no entries.
        val list = JBList(model).apply {
            setEmptyText(message("debug.settings.enableLLDBNatvisRenderers.noCustomLocations"))
        }

        // A cancelled chooser returns null, so ?.also adds nothing. No check for duplicates is
        // made, so the same folder can be added twice.
        val panel = ToolbarDecorator.createDecorator(list)
            .setAddAction {
                showSelectDirectoryDialog(list)
                    ?.also(model::add)
            }
            .setRemoveAction {
                // Removes the entry at the list's current selection index.
                model.remove(list.selectedIndex)
            }
            .setPreferredSize(Dimension(list.preferredWidth, JBUI.scale(60)))
            .createPanel()

        // Align.FILL stretches the table across the row. Its preferred height is a DPI-scaled 60
        // pixels.
        cell(panel)
            .align(Align.FILL)
            .onApply {
                // This is the only point where edited paths reach the settings.
                saveValuesToSettings(model.items)
            }
            .onIsModified {
                // List equality is order-sensitive. For example, stored [a, b] against model [b,
                // a] counts as modified, which enables Apply.
                getValuesFromSettings() != model.items
            }
            .onReset {
                // Discards unapplied additions and removals by reloading the stored list.
                model.replaceAll(getValuesFromSettings())
            }
    }

    /**
     * Lets the user choose exactly one folder, with no project and no preselected file. Returns
     * null when the dialog is cancelled; otherwise the chosen VirtualFile is converted to a Path.
     */
    private fun showSelectDirectoryDialog(parent: Component): Path? {
        val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
            .withTitle(message("debug.settings.selectDirectoryDialog.title"))

        return FileChooser.chooseFile(fileChooserDescriptor, parent, null, null)?.toNioPath()
    }

    /**
     * Builds the Natvis checkbox help text with the product name inserted. Windows gets the
     * Windows message, and every other OS gets the Unix one.
     */
    private fun getNatvisContextHelp(): String {
        val productName = ApplicationNamesInfo.getInstance().productName

        return when {
            OS.CURRENT == OS.Windows -> message("debug.settings.enableLLDBNatvisRenderers.checkbox.description.windows", productName)
            else -> message("debug.settings.enableLLDBNatvisRenderers.checkbox.description.unix", productName)
        }
    }
}
