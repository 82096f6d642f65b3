/*
 * Marks a package status that carries no check time.
 */
package org.jetbrains.security.service

data class Unchecked(override val pkg: org.jetbrains.security.package_.Package): PackageStatus(pkg)
