/*
 * Serves as the base for debugger toggle actions that switch one number format on or off for the
 * selected values. A null format means a reset to default settings. Update enables the toggle only
 * for a selected value in a suspended CIDR session where the subclass's isApplicable accepts it.
 * The checked state is read from the presentation settings that CidrPresentationManager keeps for
 * the selected CidrValue. Setting the toggle derives new settings from the first selected value,
 * stores them for every selected value and then refreshes the nodes' presentation.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeBackendOnlyActionBase
import com.jetbrains.cidr.execution.debugger.CidrNumberFormat
import com.jetbrains.cidr.execution.debugger.CidrPresentationManager
import com.jetbrains.cidr.execution.debugger.CidrValuePresentationSettings
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess

abstract class CidrFormatToggleAction(val format: CidrNumberFormat?) : DumbAwareToggleAction(), ActionRemoteBehaviorSpecification.BackendOnly {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    val context = e.dataContext
    val value = XDebuggerTreeBackendOnlyActionBase.getSelectedValue(context)
    val session = DebuggerUIUtil.getSession(e)
    // With no selected value the toggle is disabled regardless of session state.
    if (value == null) {
      e.presentation.isEnabled = false
      return

    }
    if (session != null && session.isSuspended && session.getCidrDebugProcess() != null) {
      e.presentation.isEnabled = isApplicable(value)
    }
    else {
      e.presentation.isEnabled = false
    }
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val selectedValue = XDebuggerTreeBackendOnlyActionBase.getSelectedValue(e.dataContext) as? CidrValue ?: return false
    val settings = CidrPresentationManager.getInstance(project).getPresentationSettings(selectedValue)
    return isSelected(settings)
  }

  /**
   * Missing settings count as an empty format set, so the toggle then shows unchecked.
   */
  open fun isSelected(settings: CidrValuePresentationSettings?): Boolean = (settings?.formats ?: emptySet()).contains(format)

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val project = e.project ?: return
    val session = DebuggerUIUtil.getSession(e) as? XDebugSessionImpl ?: return
    // Changes are applied only while the session is suspended, matching the enablement rule in
    // update.
    if (!session.isSuspended) return

    val firstNode = getSelectedValue(e) ?: return

    // A null format replaces the settings with defaults; otherwise the format is added or removed.
    // For example, formats {HEX} with DEC toggled on become {HEX, DEC}, and toggling HEX off then
    // leaves {DEC}.
    val settings = if (format == null)
      CidrValuePresentationSettings()
    else
      with(CidrPresentationManager.getInstance(project).getPresentationSettings(firstNode as CidrValue)
           ?: CidrValuePresentationSettings(CidrPresentationManager.getInstance(project).lastUsedPadding)) {
        val newFormats = if (state) this.formats + format else this.formats - format
        this.copy(formats = newFormats)
      }


    // All selected values receive the first value's derived settings, so their formats become
    // identical even if they differed before.
    for (node in getSelectedValues(e)) {
      CidrPresentationManager.getInstance(project).updatePresentationSettings(node as CidrValue) { settings }
    }

    updateSelectedNodesPresentation(session, e.dataContext)
  }
}
