package org.jetbrains.security.osv

/**
 * Represents a PackageInfo data class.
 *
 * The package field in the affected array is used to convey information about where the vulnerability exists.
 *
 * @property ecosystem The name of the ecosystem associated with the package.
 * @property name The name of the package as defined for the given ecosystem.
 * @property purl An additional way to identify the package as a package URL.
 */
data class PackageInfo(
    val ecosystem: String?,
    val name: String?,
    val purl: String?,
)
