package org.jetbrains.security.osv

/**
 * Represents external references providing additional context for the vulnerability.
 *
 * @property type The type of URL.
 * @property url The URL.
 */
data class Reference(
    val type: String?,
    val url: String?
)
