/*
 * Holds one CVSS version 2 score record as sixteen nullable text fields, so any metric, baseScore
 * and severity included, may be absent.
 */
package org.jetbrains.security.checkmarxApi

/**
 * As a data class, its equality, hashing and copy use all sixteen fields.
 */
data class Cvss2(
    val authentication: String?,
    val collateralDamagePotential: String?,
    val targetDistribution: String?,
    val integrityImpact: String?,
    val baseScore: String?,
    val attackVector: String?,
    val attackComplexity: String?,
    val confidentiality: String?,
    val availability: String?,
    val exploitCodeMaturity: String?,
    val remediationLevel: String?,
    val reportConfidence: String?,
    val confidentialityRequirement: String?,
    val integrityRequirement: String?,
    val availabilityRequirement: String?,
    val severity: String?,
)
