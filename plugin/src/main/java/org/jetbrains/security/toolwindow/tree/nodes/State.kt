/*
 * Bundles direct and transitive vulnerability flags, a package status and the highest severity
 * into one value-equal record.
 */
package org.jetbrains.security.toolwindow.tree.nodes

import org.jetbrains.security.problems.vulnerabilities.Severity
import org.jetbrains.security.service.PackageStatus

data class State(
    val hasVulnerability: Boolean,
    val hasTransitiveVulnerability: Boolean,
    val packageStatus: PackageStatus,
    val maxSeverity: Severity,
)
