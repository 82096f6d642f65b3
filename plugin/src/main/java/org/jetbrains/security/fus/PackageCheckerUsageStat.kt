/*
 * Declares the usage-statistics event group for the vulnerable-package checker and registers every
 * event the plugin logs on it. Other classes log these events through the `@JvmField` companion
 * fields, either as bare occurrences or with an integer count. `getGroup` hands the same group to
 * the collector. Companion properties initialise in declaration order, so `GROUP` has to come
 * before the events that register on it.
 */
package org.jetbrains.security.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlin.jvm.JvmField

class PackageCheckerUsageStat : CounterUsagesCollector() {
    override fun getGroup(): EventLogGroup = GROUP

    companion object {
        /**
         * The group name and number are stored here once, and every event below hangs off this
         * single instance.
         */
        private val GROUP = EventLogGroup("vulnerability.package.checker", 4)

        @JvmField
        val runGlobalInspection: EventId = GROUP.registerEvent("runGlobal")

        @JvmField
        val globalInspectionResult: EventId1<Int> = GROUP.registerEvent("globalResult", EventFields.Count)

        @JvmField
        val localInspectionResult: EventId1<Int> = GROUP.registerEvent("localResult", EventFields.Count)

        @JvmField
        val localPathInspectionResult: EventId1<Int> = GROUP.registerEvent("localPathResult", EventFields.Count)

        @JvmField
        val fixLocal: EventId = GROUP.registerEvent("fixLocal")

        @JvmField
        val fixGlobal: EventId = GROUP.registerEvent("fixGlobal")

        @JvmField
        val showInfo: EventId = GROUP.registerEvent("showInfo")

        @JvmField
        val navigateInfo: EventId = GROUP.registerEvent("navigateInfo")

        @JvmField
        val problemTabSelected: EventId = GROUP.registerEvent("problemTabSelected")

        @JvmField
        val problemTabClosed: EventId = GROUP.registerEvent("problemTabClosed")
    }
}
