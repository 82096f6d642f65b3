/*
 * Looks up the status of the package selected in the dependency view. When that package is
 * vulnerable, it reports each of its vulnerabilities to the checker in a separate call. update and
 * actionPerformed share the same lookup.
 */
package org.jetbrains.security.toolwindow.tree.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import org.jetbrains.security.RegistryKeys
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.service.Vulnerable
import org.jetbrains.security.toolwindow.tree.DEPENDENCY_VIEW_HOLDER

/**
 * Reports the vulnerabilities shown in the preview as false positives to the server. Shown only
 * while the registry key is on and the selected package is vulnerable.
 */
class ReportFalsePositiveAction : AnAction(), DumbAware {
    /**
     * Null when there is no project, no selected package or no Vulnerable status.
     */
    private fun shown(e: AnActionEvent): Vulnerable? {
        val project = e.project ?: return null
        val pkg = e.getData(DEPENDENCY_VIEW_HOLDER)?.selectedPackage?.value ?: return null
        return PackageChecker.getInstance(project).packageStatus(pkg) as? Vulnerable
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = RegistryKeys.reportFalsePositive && shown(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val status = shown(e) ?: return
        // Each vulnerability is reported separately with the same package.
        status.vulnerablePackage.vulnerabilities.forEach {
            PackageChecker.getInstance(project).reportFP(status.pkg, it)
        }
    }
}
