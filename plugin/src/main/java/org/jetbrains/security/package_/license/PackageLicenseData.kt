/*
 * Pairs a Package with a License that may be null.
 */
package org.jetbrains.security.package_.license

import org.jetbrains.security.package_.Package

data class PackageLicenseData(val pkg: Package, val license: License?)
