/*
 * Builds the HTML strings shown in the preview panel: a heading with the package's readable
 * coordinates, then a status paragraph chosen by the status subtype. Every text taken from the
 * package or its vulnerabilities goes through escape, while severity names and fixed labels are
 * appended as they are.
 */
package org.jetbrains.security.toolwindow.preview

import org.jetbrains.security.problems.vulnerabilities.Severity
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.service.PackageStatus
import org.jetbrains.security.service.Safe
import org.jetbrains.security.service.Unchecked
import org.jetbrains.security.service.Vulnerable

/**
 * HTML for the preview panel and for inspection messages.
 */
object PackageHtmlRenderer {
    /**
     * A null becomes an empty string, and "&" is replaced first so the "&" of the entities made by
     * the later replacements is not escaped again; e.g. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private fun escape(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * One list item per vulnerability: its id, title and severity, the most severe first.
     */
    fun getVulnerabilityList(vulnerabilities: Collection<Vulnerability>): String =
        vulnerabilities.sortedByDescending { it.cvssScore }.joinToString("", "<ul>", "</ul>") {
            "<li>${escape(it.cve ?: it.id)}: ${escape(it.title)} (${Severity.fromScore(it.cvssScore).type})</li>"
        }

    /**
     * The package's coordinates and status; for a vulnerable one also its vulnerabilities and the
     * safe version when the server knows one.
     */
    fun render(status: PackageStatus): String = buildString {
        append("<html><body><h3>").append(escape(status.pkg.getHumanReadableCoordinates())).append("</h3>")
        when (status) {
            is Vulnerable -> {
                // The severity comes from the Vulnerable status itself, not from the list appended
                // below.
                append("<p>Status: vulnerable (").append(status.maxSeverity.type).append(")</p>")
                append(getVulnerabilityList(status.vulnerablePackage.vulnerabilities))
                status.vulnerablePackage.callToAction?.newVersion?.let {
                    append("<p>Safe version: ").append(escape(it.value)).append("</p>")
                }
            }
            is Safe -> append("<p>Status: no known vulnerabilities</p>")
            is Unchecked -> append("<p>Status: not checked yet</p>")
        }
        append("</body></html>")
    }
}
