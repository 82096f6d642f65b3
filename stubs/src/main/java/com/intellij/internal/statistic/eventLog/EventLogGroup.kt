// Stand-in for the IDE host: a group of usage-statistics events; logged events are printed, not sent.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1

class EventLogGroup(val id: String, val version: Int) {
    fun registerEvent(eventId: String) = EventId(this, eventId)
    fun <T> registerEvent(eventId: String, field: EventField<T>) = EventId1(this, eventId, field)
}
