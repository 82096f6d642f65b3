package org.jetbrains.security

import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.version.SingleVersion
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * A package with its known vulnerabilities (never empty) and what to do about them.
 */
data class VulnerablePackage(
    val pkg: Package,
    val vulnerabilities: List<Vulnerability>,
    val callToAction: CallToAction? = null,
)

/**
 * newVersion is the nearest version without the vulnerabilities, null when none is known.
 */
data class CallToAction(val newVersion: SingleVersion?)
