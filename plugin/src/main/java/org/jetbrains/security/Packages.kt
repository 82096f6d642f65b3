/*
 * Turns the dependency shapes the IDE offers into the plug-in's Maven Package values: library
 * table entries, resolved Gradle graph nodes, unified build-file coordinates and declared
 * dependencies. The Gradle graph nodes also feed rootDependencies, which walks each component's
 * compile graph from its direct dependencies downward. For each package it reaches, it records the
 * direct dependencies that pull it in. Most functions answer null rather than build a package
 * without a name or version; only a declaration may carry an empty version.
 */
@file:JvmName("Packages")

package org.jetbrains.security

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DeclaredDependency
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.roots.libraries.Library
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * The Maven package of an imported library, named like "Maven: group:artifact:version" (also
 * "Gradle: ..."; a classifier or packaging between artifact and version is skipped). Null for
 * other libraries.
 */
fun createPackage(library: Library): Package? {
    // A name without ": " is split whole, since substringAfter returns the receiver when the
    // delimiter is missing. Example: "Maven: com.acme:core:2.9.0" gives [com.acme, core, 2.9.0].
    val parts = library.name?.substringAfter(": ")?.split(':') ?: return null
    // Fewer than three parts means there is no version; a blank part, as in "g::1.0", would give
    // an empty artifact.
    if (parts.size < 3 || parts.any { it.isBlank() }) return null
    // trim() on the group drops any spaces left between the prefix and the group.
    return Package(PackageType.maven, parts[0].trim(), parts[1], parts.last())
}

/**
 * The extension also compiles to a static createPackage(Library), so it needs its own JVM name to
 * avoid clashing with the function above.
 */
@JvmName("createLibraryPackage")
fun Library.createPackage(): Package? = createPackage(this)

/**
 * The Maven package of a resolved Gradle artifact; null for other nodes and unresolved versions.
 */
fun DependencyNode.createMavenPackage(): Package? {
    val node = this as? ArtifactDependencyNode ?: return null
    // The elvis inside the argument list returns null from the function before any Package is
    // built.
    return Package(PackageType.maven, node.group, node.module, node.version ?: return null)
}

/**
 * Null when the coordinates lack an artifactId or a version.
 */
fun UnifiedDependency.toPackage(): Package? {
    val name = coordinates.artifactId ?: return null
    return Package(PackageType.maven, coordinates.groupId, name, coordinates.version ?: return null)
}

/**
 * Null when the declaration has no artifactId; a version managed elsewhere (dependencyManagement)
 * is left empty, so the declaration still matches its package.
 */
fun DeclaredDependency.toPackageDeclaration(): PackageDeclaration? = unifiedDependency.coordinates.let { c ->
    c.artifactId?.let { PackageDeclaration(Package(PackageType.maven, c.groupId, it, c.version ?: ""), psiElement) }
}

/**
 * Each transitive package mapped to the direct dependencies (roots) that bring it in.
 */
fun ProjectDependencies.rootDependencies(): Map<Package, List<Package>> {
    // One set per package, so a root is recorded once however many paths lead from it to the
    // package.
    val roots = mutableMapOf<Package, MutableSet<Package>>()
    fun collect(root: Package, nodes: List<DependencyNode>) {
        for (node in nodes) {
            val pkg = node.createMavenPackage()
            // Recursion continues only when add returns true, meaning this root was not yet
            // recorded for pkg; that stops cycles and repeated subtrees. Example: A -> B -> C plus
            // A -> C gives C the roots {A}, and C's children are walked once. An unresolved node
            // yields null and stops the descent below it.
            if (pkg != null && roots.getOrPut(pkg) { mutableSetOf() }.add(root)) collect(root, node.dependencies)
        }
    }
    // Only compile graphs are walked. A direct dependency gets an entry only if another root
    // reaches it transitively.
    for (component in componentsDependencies) {
        for (node in component.compileDependenciesGraph.dependencies) {
            node.createMavenPackage()?.let { collect(it, node.dependencies) }
        }
    }
    // The maps and sets are linked, so the lists keep insertion order.
    return roots.mapValues { it.value.toList() }
}
