/*
 * Turns each emitted package batch into a checked-state map through the checker, starting from the
 * current map, and publishes it to the shared state flow.
 */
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
                val map = checker.updateCache(value, cache)
                // Fails if another writer replaced the state meanwhile; the loop then recomputes
                // from the newer map.
                if (checkedState.compareAndSet(prevValue, map)) {
                    // Headless runs wait for the first published result.
                    HeadlessSynchronizationService.getInstance(checker.project).setUpdateCacheCompleted()
                    break
                }
            } catch (e: Exception) {
                checker.logger.warn("Unexpected error", e)
                // Since cache is prevValue, this leaves the state unchanged, and it retries only
                // if the state changed meanwhile.
                if (checkedState.compareAndSet(prevValue, cache)) {
                    break
                }
            }
        }
    }
}
