/*
 * Merges an array of flows of dependency sets into one flow of package lists by handing the flows,
 * an array factory and an emitter to the coroutines library's combine routine on each collection.
 */
package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.package_.Package

/**
 * The suppressions let this class call combineInternal, which the coroutines library marks
 * internal.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class CombinedPackagesFlow(private val flowArray: Array<Flow<Set<Dependency>?>>) : Flow<List<Package>?> {

    override suspend fun collect(collector: FlowCollector<List<Package>?>) {
        collector.combineInternal(
            flowArray,
            DependencySetsArrayFactory(flowArray),
            CombinedPackagesEmitter()
        )
    }
}
