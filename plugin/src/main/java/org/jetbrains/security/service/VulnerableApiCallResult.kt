package org.jetbrains.security.service

import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * Whether a called API is vulnerable, and the vulnerabilities reaching it.
 */
data class VulnerableApiCallResult(val vulnerable: Boolean, val vulnerabilities: List<Vulnerability>)
