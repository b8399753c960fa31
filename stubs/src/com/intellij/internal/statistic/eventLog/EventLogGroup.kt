// Stand-in for the IntelliJ Platform's statistics event log group: events are written to the log and never uploaded.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId2

class EventLogGroup(val id: String, val version: Int, val recorder: String, val description: String) {
  fun registerEvent(eventId: String, description: String): EventId = EventId(this, eventId)

  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> =
    EventId2(this, eventId, field1, field2)
}
