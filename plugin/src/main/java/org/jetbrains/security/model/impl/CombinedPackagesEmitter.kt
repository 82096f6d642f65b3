/*
 * Combine step that turns the latest dependency sets of all sources into one flat package list,
 * emitting null while any source is still missing.
 */
package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.package_.Package

/**
 * Serves as a combine transform over nullable sets; each call emits exactly one value.
 */
class CombinedPackagesEmitter : suspend (FlowCollector<List<Package>?>, Array<Set<Dependency>?>) -> Unit {

  override suspend fun invoke(collector: FlowCollector<List<Package>?>, dependencySets: Array<Set<Dependency>?>) {
    // Any source not yet emitted leaves a null slot, so the output stays null until every source
    // has reported.
    if (dependencySets.any { it == null }) {
      collector.emit(null)

    } else {

      // Flattens all sets into one list; packages shared by several dependencies appear once per
      // dependency.
      val list = dependencySets
        .filterNotNull()
        .flatMap {
          it.flatMap {
            dep -> dep.pkgs()
          }
        }

      collector.emit(list)
    }
  }
}
