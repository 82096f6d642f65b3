/*
 * Groups PackageBatchData entries in a non-null list that may be empty.
 */
package org.jetbrains.security.package_.license

data class LicensePackages(val packages: List<PackageBatchData>)
