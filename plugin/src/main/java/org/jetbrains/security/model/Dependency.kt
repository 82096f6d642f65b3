/*
 * A tree node of resolved packages. pkgs walks the tree depth first, so each node's package comes
 * before those of its children. Equality and hashing compare the package and the child list.
 */
package org.jetbrains.security.model

import com.intellij.openapi.actionSystem.DataContext
import org.jetbrains.security.package_.Package

/**
 * A resolved package with the packages it brings in. dataContext answers navigation and module
 * keys for the tree; equality ignores it.
 */
class Dependency(
    val pkg: Package,
    val dependencies: List<Dependency>,
    val dataContext: DataContext = DataContext { null },
) {
    /**
     * This package and every transitive one, parents first.
     */
    fun pkgs(): List<Package> = listOf(pkg) + dependencies.flatMap { it.pkgs() }

    override fun equals(other: Any?) = other is Dependency && pkg == other.pkg && dependencies == other.dependencies

    // Matches equals: two equal trees with different data contexts have the same hash.
    override fun hashCode() = 31 * pkg.hashCode() + dependencies.hashCode()
}
