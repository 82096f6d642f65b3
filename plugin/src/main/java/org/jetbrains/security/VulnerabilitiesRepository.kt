/*
 * Abstracts the vulnerability source: suspending calls that look up findings for packages and send
 * a false-positive report back.
 */
package org.jetbrains.security

import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * A source of vulnerability data. getVulnerabilities returns only the packages with findings.
 */
interface VulnerabilitiesRepository {
    suspend fun getVulnerabilities(packages: Iterable<Package>): List<VulnerablePackage>

    suspend fun reportFalsePositive(pkg: Package, vulnerability: Vulnerability)
}
