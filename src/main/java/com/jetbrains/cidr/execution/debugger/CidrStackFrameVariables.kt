/*
 * Fills a debugger stack frame's variables node in a fixed order. The suspension cause, registers
 * and return value are added at once, before anything else. Then a coroutine on the process scope
 * fetches locals from the driver, filters and modifies them, adds values from both kinds of
 * contributors, closes the node and reports timing. The start time and the filtering duration are
 * the state shared between these steps and the final timing report.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrLocalValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRegistersValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrReturnValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrSuspensionCauseValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CidrStackFrameVariables(
  private val frame: CidrStackFrame,
  private val frameNode: XCompositeNode,
) {
  /**
   * Set when the object is constructed, so the reported total covers construction up to the end of
   * the coroutine.
   */
  private val startTimeMs = System.currentTimeMillis()
  /**
   * Written in the finally block of filterVariables and read by reportTime; it stays 0 when
   * getFrameVariables returned null and no filtering ran.
   */
  @Volatile
  private var filteringDurationMs = 0L

  /**
   * Each earlier addChildren passes false to say more children follow. Only the empty list with
   * true at the end of the coroutine marks the node complete.
   */
  fun computeFrameVariables() {
    try {
      // Test hook that may throw here; the catch below turns that into the node's error message.
      ThrowInTest.doThrow(frame, CidrStackFrame.THROW_ON_VARIABLES_COLLECTION)

      addSuspensionCause()
      addRegisters()
      addReturnValue()

      frame.process.coroutineScope.launch {
        // getFrameVariables is already a suspending function, so call it directly
        val frameVariables = getFrameVariables()

        frameVariables?.let { addLocalVariables(it) }
        addVariablesFromContributors()
        addVariablesFromContributorsV2()
        frameNode.addChildren(XValueChildrenList.EMPTY, true)
        reportTime()
      }
    }
    catch (ex: Exception) {
      // This catch covers only the synchronous part, because launch returns at once and exceptions
      // inside the coroutine do not reach it.
      if (ex is CancellationException) {
        throw ex
      }
      // A node that is already obsolete gets no error message.
      if (!frameNode.isObsolete) {
        frameNode.setErrorMessage(CidrDebuggerUtil.getExceptionMessage(ex))
      }
    }
  }

  private fun addSuspensionCause() {
    val suspensionCause = frame.suspensionCause ?: return

    val childrenList = XValueChildrenList(1)
    childrenList.add(CidrSuspensionCauseValue(suspensionCause))

    frameNode.addChildren(childrenList, false)
  }

  private fun addRegisters() {
    val disasmOpened = frame.isDisasmOpened

    // Registers appear when the backend supports them and either the setting is on or disassembly
    // is open. For example, with the setting off but disassembly open, they are still shown.
    if (frame.process.supportsRegisters() && (CidrDebuggerSettings.getInstance().isShowRegisters || disasmOpened)) {
      val childrenList = XValueChildrenList(1)

      childrenList.add(CidrRegistersValue(frame.process, frame))

      frameNode.addChildren(childrenList, false)
      frame.setShowsRegisters(true)
    }
  }

  private fun addReturnValue() {
    val returnValue = frame.returnValue ?: return
    val childrenList = XValueChildrenList(1)
    val returnValueName = CidrDebuggerBundle.message("debug.function.return.value")

    childrenList.add(CidrReturnValue(returnValue, returnValueName, frame.process, null, frame))

    frameNode.addChildren(childrenList, false)
  }

  private suspend fun getFrameVariables(): DebuggerDriver.FrameVariables? {
    return frame.process.debuggerCommandExecutor.executeCommandSuspend { driver ->
      try {
        // The filter flag is set on the driver before the fetch, so the driver may return a list
        // that is already filtered, which filterVariables checks through isFiltered.
        driver.setValuesFilteringEnabled(CidrDebuggerSettings.getInstance().isValuesFilterEnabled)
        driver.getFrameVariables(frame.thread, frame.frame)
      }
      catch (ex: DebuggerCommandException) {
        if (!frameNode.isObsolete) {
          frameNode.setErrorMessage(CidrDebuggerUtil.getExceptionMessage(ex))
        }
        null
      }
      catch (ex: ExecutionException) {
        if (!frameNode.isObsolete) {
          frameNode.setErrorMessage(CidrDebuggerUtil.getExceptionMessage(ex))
        }
        throw ex
      }
    }
  }

  private suspend fun addLocalVariables(frameVariables: DebuggerDriver.FrameVariables) {
    // Filtering runs before modification, and each step falls back to its input list if it fails.
    val modifiedVars = modifyLocals(filterVariables(frameVariables))
    val process = frame.process
    val framePosition = frame.sourcePosition
    val locals = modifiedVars.map { llValue ->
      CidrLocalValue(llValue, process, framePosition, frame)
    }

    CidrValue.addAllTo(locals, frameNode, false)
  }

  private suspend fun filterVariables(frameVariables: DebuggerDriver.FrameVariables): List<LLValue> {
    val filteringStartMs = System.currentTimeMillis()
    return try {
      // variables already filtered by the driver are taken as they are
      if (!frameVariables.isFiltered) {
        // The types helper also receives a check of whether the node is obsolete.
        frame.process.getTypesHelper(frame)
          .filterLocalVariables(frame, frame.sourcePosition, frameVariables.variables) { frameNode.isObsolete }.await()
      }
      else {
        frameVariables.variables
      }
    }
    catch (ex: Exception) {
      if (ex is CancellationException) {
        throw ex
      }
      // On failure the unfiltered list is returned, so the user sees all variables rather than
      // none.
      CidrDebuggerLog.LOG.error("Failed to filter local variables", ex)
      frameVariables.variables
    }
    finally {
      // Runs on success, failure and cancellation alike.
      filteringDurationMs = System.currentTimeMillis() - filteringStartMs
    }
  }

  private suspend fun modifyLocals(locals: List<LLValue>): List<LLValue> {
    return try {
      // Runs as a driver command; if the result is null, the !! throws, and the catch falls back
      // to the unmodified locals.
      frame.process.debuggerCommandExecutor.executeCommandSuspend { driver ->
        CidrFrameLocalsModifier
          .modifyLocals(frame, driver, locals)
          .await()
      }!!
    }
    catch (ex: Exception) {
      if (ex is CancellationException) {
        throw ex
      }
      CidrDebuggerLog.LOG.error("Failed to modify locals", ex)
      locals
    }
  }

  private suspend fun addVariablesFromContributors() {
    // Without registered contributors, no driver command is queued at all.
    if (CidrFrameChildrenContributor.EP_NAME.extensionList.isEmpty()) {
      return
    }
    frame.process.debuggerCommandExecutor.executeCommandSuspend { driver ->
      val values: MutableList<CidrValue> = ArrayList()
      // A failing contributor is logged and skipped, so the remaining contributors still add their
      // values.
      for (contributor in CidrFrameChildrenContributor.getContributors(frame, driver)) {
        try {
          values.addAll(contributor.computeChildren(frame, driver))
        }
        catch (ex: Exception) {
          if (ex is CancellationException) {
            throw ex
          }
          CidrDebuggerLog.LOG.warn("Failed to get values from a contributor", ex)
        }
      }
      CidrValue.addAllTo(values, frameNode, false)
    }
  }

  private suspend fun addVariablesFromContributorsV2() {
    val values: MutableList<CidrValue> = ArrayList()
    // These contributors get no driver and run outside any debugger command.
    for (contributor in CidrFrameChildrenContributorV2.getContributors(frame)) {
      try {
        values.addAll(contributor.computeChildren(frame))
      }
      catch (ex: Exception) {
        if (ex is CancellationException) {
          throw ex
        }
        CidrDebuggerLog.LOG.warn("Failed to get values from a contributor", ex)
      }
    }
    CidrValue.addAllTo(values, frameNode, false)
  }

  private fun reportTime() {
    // Measured from construction, so it includes the synchronous adders, the driver fetch and all
    // contributors.
    val duration = System.currentTimeMillis() - startTimeMs
    CidrDebuggerUsagesCollector.logFrameVariablesComputed(frame.process.driverName, filteringDurationMs, duration)
    CidrDebuggerLog.LOG.debug("Frame variables filtering duration: ${filteringDurationMs}ms, total duration: ${duration}ms")
  }
}
