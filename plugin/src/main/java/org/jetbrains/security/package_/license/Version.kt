/*
 * Wraps one version string; data-class equality compares just that string.
 */
package org.jetbrains.security.package_.license

data class Version(val version: String)
