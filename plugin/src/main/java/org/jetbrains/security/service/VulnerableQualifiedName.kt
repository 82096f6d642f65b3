/*
 * Pairs a qualified name with the vulnerabilities recorded for it.
 */
package org.jetbrains.security.service

import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * Equality and hashing compare both the name and the vulnerability set.
 */
data class VulnerableQualifiedName(
  val fqn: String,
  val vulnerabilities: Set<Vulnerability>
)
