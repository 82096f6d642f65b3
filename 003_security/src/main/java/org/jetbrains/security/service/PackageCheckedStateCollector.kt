package org.jetbrains.security.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.security.package_.Package

class PackageCheckedStateCollector(
    val checkedState: MutableStateFlow<Map<Package, Checked>>,
    val checker: PackageChecker,
) : FlowCollector<Iterable<Package>> {

    override suspend fun emit(value: Iterable<Package>) {
        // Compare-and-set loop; on an error the previous cache is kept
        while (true) {
            val prevValue = checkedState.value
            val cache = prevValue
            try {
                // The new map is computed from the snapshot read above, so a lost race recomputes
                // it from the fresh value.
                val map = checker.updateCache(value, cache)
                // Set before the map is published, so whoever reacts to the new map sees the cache as updated.
                HeadlessSynchronizationService.getInstance(checker.project).setUpdateCacheCompleted()
                if (checkedState.compareAndSet(prevValue, map)) {
                    break
                }
            } catch (e: Exception) {
                checker.logger.warn("Unexpected error", e)
                // The previous value is written back, so checkedState stays unchanged after the
                // failure.
                if (checkedState.compareAndSet(prevValue, cache)) {
                    break
                }
            }
        }
    }
}
