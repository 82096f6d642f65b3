/*
 * Describes a package by group and artifact id, with an optional LicenseObj and its Version list.
 */
package org.jetbrains.security.package_.license

data class PackageBatchData(
    val group_id: String,
    val artifact_id: String,
    val licenses: LicenseObj?,
    val versions: List<Version>
)
