/*
 * Defines the sealed base for a package's status and builds inspection message text for a
 * vulnerable package.
 */
@file:JvmName("PackageStatusKt")

package org.jetbrains.security.service

import org.jetbrains.security.PackageCheckerBundle
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.toolwindow.preview.PackageHtmlRenderer

sealed class PackageStatus(open val pkg: org.jetbrains.security.package_.Package)

/**
 * Looks up the bundle text for the given key, passing the package's search coordinates and the
 * HTML list of its vulnerabilities as the arguments.
 */
fun VulnerablePackage.generateInspectionMessage(property: String): String =
    PackageCheckerBundle.message(
        property,
        pkg.searchCoordinates,
        PackageHtmlRenderer.getVulnerabilityList(vulnerabilities),
    )
