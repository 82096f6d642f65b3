/*
 * Holds one CVSS version 3 score record; every metric, including baseScore and severity, is
 * nullable text.
 */
package org.jetbrains.security.checkmarxApi

/**
 * Shares twelve field names with Cvss2 and replaces its first four with privilegesRequired,
 * userInteraction, scope and integrity.
 */
data class Cvss3(
    val privilegesRequired: String?,
    val userInteraction: String?,
    val scope: String?,
    val integrity: String?,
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
    val severity: String?)
