/*
 * Wraps a package's vulnerability report with its check time, derives the highest severity, and
 * compares by package alone.
 */
package org.jetbrains.security.service

import java.util.Date
import kotlin.math.max
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.problems.vulnerabilities.Severity

/**
 * Checked package with known vulnerabilities
 */
data class Vulnerable(val vulnerablePackage: VulnerablePackage, override val checkTime: Date) : Checked(vulnerablePackage.pkg, checkTime) {

    /**
     * Computed once on first access from the highest cvssScore, so scores 5.0, 9.8, 3.1 give
     * fromScore(9.8); an empty vulnerability list makes first() throw.
     */
    val maxSeverity: Severity by lazy {
        with(vulnerablePackage.vulnerabilities) {
            first().cvssScore.let { firstSeverity ->
                drop(1).fold(firstSeverity) { acc, vul ->
                    max(acc, vul.cvssScore)
                }
            }
        }.let { Severity.fromScore(it) }
    }

    /**
     * Ignores checkTime, so the same package checked at different times compares equal, and
     * hashCode matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Vulnerable
        return vulnerablePackage == other.vulnerablePackage
    }

    override fun hashCode(): Int {
        return vulnerablePackage.hashCode()
    }

}
