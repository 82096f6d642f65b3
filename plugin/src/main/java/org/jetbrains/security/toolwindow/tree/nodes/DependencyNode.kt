/*
 * Builds tree nodes for modules and their dependencies. Each node builds its whole subtree in its
 * constructor and calls statusOf once for its package, so a node's state never changes after
 * construction; the tree is refreshed by building new nodes. A DependencyNode's state merges its
 * own status with its vulnerable children's states. The name and icon are picked from that state.
 */
package org.jetbrains.security.toolwindow.tree.nodes

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.treeStructure.SimpleNode
import javax.swing.Icon
import org.jetbrains.security.PackageCheckerIcons
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.ModuleModel
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Severity
import org.jetbrains.security.service.PackageStatus
import org.jetbrains.security.service.Vulnerable

/**
 * A package in the tree; its children are its transitive dependencies. The state is computed once,
 * from the statuses given when the tree was rebuilt.
 */
class DependencyNode(
    parent: SimpleNode,
    val dependency: Dependency,
    statusOf: (Package) -> PackageStatus,
) : SimpleNode(parent), DataContext {
    /**
     * Must stay above state, because state reads children and Kotlin initialises properties in
     * declaration order.
     */
    private val children: List<DependencyNode> =
        dependency.dependencies.map { DependencyNode(this, it, statusOf) }

    val state: State = statusOf(dependency.pkg).let { status ->
        // The highest severity of this package and of everything below it.
        val severities = children.filter { it.isVulnerable }
            .map { it.state.maxSeverity } + listOfNotNull((status as? Vulnerable)?.maxSeverity)
        State(
            hasVulnerability = status is Vulnerable,
            hasTransitiveVulnerability = children.any { it.isVulnerable },
            packageStatus = status,
            maxSeverity = severities.maxByOrNull { it.type } ?: Severity.fromScore(0.0),
        )
    }

    /**
     * True when this package or anything below it is vulnerable; it drives the filter and the
     * parents' severity.
     */
    val isVulnerable: Boolean get() = state.hasVulnerability || state.hasTransitiveVulnerability

    override fun getChildren(): Array<SimpleNode> = children.toTypedArray()

    override fun getName(): String = dependency.pkg.getHumanReadableCoordinates() + when {
        // An own vulnerability wins over transitive ones in the label, e.g. "  [High]" rather than
        // "  [transitive: High]".
        state.hasVulnerability -> "  [${state.maxSeverity.type}]"
        state.hasTransitiveVulnerability -> "  [transitive: ${state.maxSeverity.type}]"
        else -> ""
    }

    /**
     * Filled icons mark own vulnerabilities and outlined icons mark transitive ones; every type
     * other than Low and Medium takes the High icon.
     */
    override fun getIcon(): Icon? = when {
        state.hasVulnerability -> when (state.maxSeverity.type) {
            Severity.Type.Low -> PackageCheckerIcons.Severity.Lowall_tree
            Severity.Type.Medium -> PackageCheckerIcons.Severity.Medall_tree
            else -> PackageCheckerIcons.Severity.Highall_tree
        }
        state.hasTransitiveVulnerability -> when (state.maxSeverity.type) {
            Severity.Type.Low -> PackageCheckerIcons.SeverityEmpty.Lowall_tree_outline
            Severity.Type.Medium -> PackageCheckerIcons.SeverityEmpty.Medall_tree_outline
            else -> PackageCheckerIcons.SeverityEmpty.Highall_tree_outline
        }
        else -> null
    }

    /**
     * Navigation and the module come from the dependency's own data.
     */
    override fun getData(dataId: String): Any? = dependency.dataContext.getData(dataId)
}

/**
 * A module of the project, holding its direct dependencies.
 */
class ModuleNode(
    parent: SimpleNode,
    val module: ModuleModel,
    statusOf: (Package) -> PackageStatus,
) : SimpleNode(parent), DataContext {
    /**
     * dependencies.value is read only once, here, so a later change shows only after a new
     * ModuleNode is built.
     */
    private val children: List<DependencyNode> =
        module.dependencies.value.map { DependencyNode(this, it, statusOf) }

    override fun getChildren(): Array<SimpleNode> = children.toTypedArray()

    override fun getName(): String = module.id

    override fun getData(dataId: String): Any? = module.dataContext.getData(dataId)
}
