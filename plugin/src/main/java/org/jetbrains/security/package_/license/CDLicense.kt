/*
 * Holds an optional Licensed value, so callers must handle null.
 */
package org.jetbrains.security.package_.license

data class CDLicense(val licensed: Licensed?)
