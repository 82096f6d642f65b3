/*
 * Package status that carries only the package, with no check time.
 */
package org.jetbrains.security.service

import org.jetbrains.security.package_.Package

data class Unchecked(override val pkg: Package) : PackageStatus(pkg)
