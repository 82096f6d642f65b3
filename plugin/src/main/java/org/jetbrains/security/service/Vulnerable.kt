/*
 * Wraps a package found to have vulnerabilities. It takes the highest severity from the largest
 * CVSS score among them and maps that severity to an editor highlight level. Equality and hashing
 * depend only on the vulnerable package, so results with different check times count as equal.
 */
package org.jetbrains.security.service

import com.intellij.codeInspection.ProblemHighlightType
import java.util.Date
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.problems.vulnerabilities.Severity

data class Vulnerable(val vulnerablePackage: VulnerablePackage, override val checkTime: Date) :
    Checked(vulnerablePackage.pkg, checkTime) {

    val maxSeverity: Severity by lazy {
        // maxOf needs at least one vulnerability and throws NoSuchElementException on an empty
        // list.
        val maxScore = vulnerablePackage.vulnerabilities.maxOf { it.cvssScore }
        Severity.fromScore(maxScore)
    }

    val problemHighlightType: ProblemHighlightType by lazy {
        // Low and Medium both give weak warnings, and only Critical is shown as an error.
        when (maxSeverity.type) {
            Severity.Type.Low -> ProblemHighlightType.WEAK_WARNING
            Severity.Type.Medium -> ProblemHighlightType.WEAK_WARNING
            Severity.Type.High -> ProblemHighlightType.WARNING
            Severity.Type.Critical -> ProblemHighlightType.ERROR
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Vulnerable

        if (vulnerablePackage != other.vulnerablePackage) return false

        return true
    }

    /**
     * Leaves out checkTime so that it agrees with equals.
     */
    override fun hashCode(): Int {
        return vulnerablePackage.hashCode()
    }

    fun generateInspectionMessage(property: String, safeVersion: String? = null) =
        generateInspectionMessage(vulnerablePackage, property, safeVersion)
}
