// Stand-in for the IDE host: a collector of counter (event) statistics.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
    abstract fun getGroup(): EventLogGroup
}
