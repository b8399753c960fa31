// Stand-in for the IntelliJ Platform's statistics events and fields: logging an event writes one line to the log.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String)

/**
 * The stub keeps allowedValues but never checks logged values against it, unlike the platform's
 * statistics.
 */
class StringEventField(name: String, val allowedValues: List<String>) : EventField<String?>(name)

object EventFields {
  @JvmStatic
  fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name, allowedValues)
}

private val LOG = Logger.getInstance("#statistics")

private fun log(group: EventLogGroup, eventId: String, project: Project?, data: String) =
  LOG.info("${group.id}.$eventId${project?.let { " [${it.getName()}]" } ?: ""}$data")

class EventId(private val group: EventLogGroup, val eventId: String) {
  fun log(project: Project?) = log(group, eventId, project, "")

  fun log() = log(null)
}

class EventId2<T1, T2>(private val group: EventLogGroup, val eventId: String,
                       private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun log(project: Project?, value1: T1, value2: T2) = log(group, eventId, project, " ${field1.name}=$value1 ${field2.name}=$value2")
}
