/*
 * Identifies a package by ecosystem, optional namespace, name and version. coordinates gives a
 * versioned label, and matches compares packages while ignoring version; matches treats a null and
 * an empty namespace alike.
 */
package org.jetbrains.security.package_

import org.jetbrains.security.package_.version.SingleVersion

/**
 * One package of an ecosystem at one version. Equality covers all four fields, so the same package
 * at two versions gives two map keys.
 */
data class Package(
    val type: PackageType,
    val namespace: String?,
    val name: String,
    val version: SingleVersion,
) {
    /**
     * For callers holding a raw version string, which is wrapped unchanged.
     */
    constructor(type: PackageType, namespace: String?, name: String, version: String) :
        this(type, namespace, name, SingleVersion(version))

    /**
     * The package without its version, e.g. "org.example:lib" or "left-pad".
     */
    val searchCoordinates: String
        get() = if (namespace.isNullOrEmpty()) name else "$namespace:$name"

    /**
     * E.g. namespace "org.example", name "lib" and version "1.0" give "org.example:lib:1.0"; an
     * empty namespace gives "lib:1.0".
     */
    val coordinates: String
        get() = "$searchCoordinates:${version.value}"

    fun getHumanReadableCoordinates(): String = coordinates

    /**
     * The same package whatever its version, e.g. a declaration and its resolved artifact.
     */
    fun matches(other: Package): Boolean =
        type == other.type && (namespace ?: "") == (other.namespace ?: "") && name == other.name
}
