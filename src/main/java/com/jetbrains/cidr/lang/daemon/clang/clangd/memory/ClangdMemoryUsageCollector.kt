/*
 * Registers the statistics group for clangd's memory watchdog, at version 1, with one counter
 * event that is logged when clangd is restarted for going over its memory limit; getGroup hands
 * that group to the statistics framework.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object ClangdMemoryUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("clangd.memory.usage", 1, "FUS", "clangd's memory watchdog")

  /** clangd was restarted because it went over its memory limit. */
  @JvmField
  val MEMORY_LIMIT_EXCEED: EventId = GROUP.registerEvent("memory.limit.exceed", "clangd was restarted for going over its memory limit")

  override fun getGroup(): EventLogGroup = GROUP
}
