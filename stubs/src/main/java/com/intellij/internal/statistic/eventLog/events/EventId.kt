// Stand-in for the IDE host: usage-statistics events and their fields; logging prints the event.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String)

class IntEventField(name: String) : EventField<Int>(name)

object EventFields {
    @JvmField
    val Count = IntEventField("count")
}

private fun print(group: EventLogGroup, eventId: String, data: String) =
    Logger.getInstance("statistics").info("${group.id}.$eventId$data")

class EventId(private val group: EventLogGroup, private val eventId: String) {
    // The project argument is ignored here, while the platform's event log records it with the
    // event.
    fun log(project: Project? = null) = print(group, eventId, "")
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
    fun log(project: Project?, value: T) = print(group, eventId, " {${field.name}=$value}")
}
