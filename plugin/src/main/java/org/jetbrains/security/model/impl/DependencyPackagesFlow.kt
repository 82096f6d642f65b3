/*
 * Collecting this flow subscribes to every source through the coroutines library's internal
 * combine. Each new set from any source re-emits the full flattened package list.
 */
package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.package_.Package

/**
 * [Flow] that combines the latest dependency sets of all [flows] and emits the packages of every dependency, obtained
 * via [Dependency.pkgs], as a single list.
 */
class DependencyPackagesFlow(private val flows: Array<Flow<Set<Dependency>>>): Flow<List<Package>> {
    /**
     * Each collect starts its own combination, and it returns only once every source flow has
     * completed.
     */
    override suspend fun collect(collector: FlowCollector<List<Package>>) {
        // The array is allocated once per collection and holds the latest set from each flow;
        // emission starts only after every flow has produced at least one value.
        collector.combineInternal(flows, { arrayOfNulls<Set<Dependency>>(flows.size) }) {
            // For example, sets of two and three dependencies each with one package give a
            // five-element list.
            it.flatMap { it.flatMap(Dependency::pkgs) }
                .also { emit(it) }
        }
    }
}
