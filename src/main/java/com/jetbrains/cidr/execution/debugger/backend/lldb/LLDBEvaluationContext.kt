package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.intellij.openapi.util.Expirable
import com.intellij.openapi.util.UserDataHolderEx
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread

/**
 * Where LLDB evaluates expressions.
 */
class LLDBEvaluationContext(driver: DebuggerDriver, expirable: Expirable?, thread: LLThread, frame: LLFrame, cacheHolder: UserDataHolderEx) :
  EvaluationContext(driver, expirable, thread, frame, cacheHolder)
