/*
 * Array factory for combining nullable dependency-set flows; its size equals the number of
 * sources, so each slot holds one source's latest value.
 */
package org.jetbrains.security.model.impl

import kotlinx.coroutines.flow.Flow
import org.jetbrains.security.model.Dependency

/**
 * Supplies the initial combine buffer: one null slot per source flow, e.g. three flows give [null,
 * null, null].
 */
class DependencySetsArrayFactory(private val flows: Array<out Flow<Set<Dependency>?>>) : () -> Array<Set<Dependency>?> {
  override fun invoke(): Array<Set<Dependency>?> {
    return arrayOfNulls(flows.size)
  }
}
