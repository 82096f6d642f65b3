@file:JvmName("PackageStatusKt")

package org.jetbrains.security.service

import org.jetbrains.security.PackageCheckerBundle
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.toolwindow.preview.PackageHtmlRenderer

/**
 * The bundle key is chosen by the caller; the message gets the search coordinates and the rendered
 * vulnerability list.
 */
fun VulnerablePackage.generateInspectionMessage(property: String): String =
    PackageCheckerBundle.message(
        property,
        pkg.searchCoordinates,
        PackageHtmlRenderer.getVulnerabilityList(vulnerabilities),
    )
