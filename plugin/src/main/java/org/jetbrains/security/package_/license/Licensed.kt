/*
 * Keeps the declared license as one nullable plain string.
 */
package org.jetbrains.security.package_.license

data class Licensed(val declared: String?)
