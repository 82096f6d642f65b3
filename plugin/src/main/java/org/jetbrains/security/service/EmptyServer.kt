/*
 * Null-object repository: package checks find nothing vulnerable and false-positive reports are
 * dropped, all without any network call.
 */
package org.jetbrains.security.service

import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * The repository used when no server may be asked: nothing is vulnerable, reports go nowhere.
 */
object EmptyServer : VulnerabilitiesRepository {
    /**
     * Returns without iterating packages, so even a lazy Iterable is never consumed.
     */
    override suspend fun getVulnerabilities(packages: Iterable<Package>): List<VulnerablePackage> = emptyList()

    override suspend fun reportFalsePositive(pkg: Package, vulnerability: Vulnerability) = Unit
}
