/*
 * Combine transform over non-null dependency sets: each call flattens every tree of every set
 * through Dependency.pkgs and emits the result once.
 */
package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.package_.Package

// Emits the packages of all combined dependency sets as one flat list.
class DependencyPackagesEmitter() :
  suspend (FlowCollector<List<Package>>, Array<Set<Dependency>>) -> Unit {
  /**
   * Emits a single list even when the array is empty; duplicate packages across sets are kept.
   */
  override suspend fun invoke(
    collector: FlowCollector<List<Package>>,
    dependencySets: Array<Set<Dependency>>,
  ) {
    // E.g. trees holding two and one packages give a three-item list, parents before children.
    collector.emit(dependencySets.flatMap { dep -> dep.flatMap { it.pkgs() } })
  }
}
