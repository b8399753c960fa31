package com.jetbrains.cidr.execution.debugger.backend

import com.intellij.openapi.util.Expirable
import com.intellij.openapi.util.UserDataHolderEx

/**
 * Where the debugger evaluates expressions: a frame of a thread, while [expirable] has not expired; [cacheHolder] keeps
 * what the evaluations cache.
 */
abstract class EvaluationContext(
  val driver: DebuggerDriver,
  val expirable: Expirable?,
  val thread: LLThread,
  val frame: LLFrame,
  val cacheHolder: UserDataHolderEx
)
