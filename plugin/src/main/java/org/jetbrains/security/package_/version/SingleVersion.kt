package org.jetbrains.security.package_.version

/**
 * One exact version, kept as written (e.g. "1.0.2" or "v1.3.0").
 */
data class SingleVersion(val value: String)
