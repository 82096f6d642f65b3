/*
 * Builds localized inspection text from a vulnerable package. The bundle arguments are the
 * version-free coordinates, an HTML vulnerability list and an optional safe-version sentence.
 */
package org.jetbrains.security.service

import org.jetbrains.security.PackageCheckerBundle
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.toolwindow.preview.PackageHtmlRenderer

/**
 * The message of the bundle key with the package, its vulnerabilities and, when known, the safe
 * version to upgrade to.
 */
fun generateInspectionMessage(vulnerablePackage: VulnerablePackage, property: String, safeVersion: String?): String =
    PackageCheckerBundle.message(
        property,
        vulnerablePackage.pkg.searchCoordinates,
        PackageHtmlRenderer.getVulnerabilityList(vulnerablePackage.vulnerabilities),
        safeVersion?.let { PackageCheckerBundle.message("inspection.safe.version", it) } ?: "",
    )

/**
 * The distinct JVM name prevents a clash with the top-level function, whose JVM signature would
 * otherwise be identical.
 */
@JvmName("generateInspectionMessageWithSafeVersion")
fun VulnerablePackage.generateInspectionMessage(property: String, safeVersion: String?): String =
    generateInspectionMessage(this, property, safeVersion)
