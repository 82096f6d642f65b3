package org.jetbrains.security.osv

/**
 * A data class representing the severity information of a vulnerability.
 *
 * @property type The type of the severity.
 * @property score The score of the severity.
 */
data class Severity(
    val type: String?,
    val score: String?,
)
