/*
 * Wraps a package's main License, which may itself be null.
 */
package org.jetbrains.security.package_.license

data class LicenseObj(val main_license: License?)
