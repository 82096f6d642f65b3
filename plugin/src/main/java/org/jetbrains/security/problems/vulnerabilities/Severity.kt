/*
 * Pairs a numeric score with its rating, which fromScore derives through half-open thresholds.
 */
package org.jetbrains.security.problems.vulnerabilities

/**
 * A CVSS score with its qualitative rating; types are ordered from the lowest to the highest.
 */
data class Severity(val score: Double, val type: Type) {
    enum class Type { Low, Medium, High, Critical }

    companion object {
        /**
         * CVSS v3 ratings: below 4.0 Low (including 0.0), below 7.0 Medium, below 9.0 High, else
         * Critical.
         */
        fun fromScore(score: Double): Severity = Severity(
            score,
            when {
                score < 4.0 -> Type.Low
                score < 7.0 -> Type.Medium
                // Each boundary belongs to the higher band, e.g. 6.9 is Medium while 7.0 is High;
                // negative scores also fall to Low.
                score < 9.0 -> Type.High
                else -> Type.Critical
            }
        )
    }
}
