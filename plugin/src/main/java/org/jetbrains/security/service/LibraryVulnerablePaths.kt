package org.jetbrains.security.service

import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

/**
 * The vulnerable code paths of one library, each with the vulnerabilities that name it.
 */
data class LibraryVulnerablePaths(
    val lib: LibraryDependency,
    val vulnerabilities: Map<VulnerablePath, Set<Vulnerability>>,
)
