package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.security.model.ModuleModel
import org.jetbrains.security.package_.Package

/**
 * Transform from module models to package lists. For a non-empty set it hands every module's
 * dependencies flow, in the set's iteration order, to CombinedPackagesFlow as one array.
 */
class ImportedPackagesTransform :
    suspend (FlowCollector<List<Package>?>, Set<ModuleModel>?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<Package>?>, moduleSet: Set<ModuleModel>?) {
        // A null set yields a single null, distinct from an empty set, which yields one empty list
        // rather than combining zero flows.
        val flow = when {
            // The cast fixes the element type to the nullable list so that null is emitted as a
            // value.
            moduleSet == null -> flowOf(null as List<Package>?)
            moduleSet.isEmpty() -> flowOf(emptyList())
            else -> CombinedPackagesFlow(moduleSet.map { it.dependencies }.toTypedArray())
        }
        // Emits everything from the chosen flow into collector before returning.
        collector.emitAll(flow)
    }
}
