/*
 * A quick fix that keeps the problem's element and asks PackageService to write pkg's new version
 * into that element's file, then logs a local fix event. An element without a containing file
 * makes it do nothing.
 */
package org.jetbrains.security.inspection.fix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.package_.Package
import org.jetbrains.security.service.PackageService

/**
 * Changes the declared version of pkg in the build file that holds element.
 */
class ChangeVersionLocalQuickFix(
    private val element: PsiElement,
    private val version: String,
    private val pkg: Package,
) : LocalQuickFix {
    override fun getFamilyName(): String = "Upgrade to a safe version"

    override fun getName(): String = "Upgrade '${pkg.searchCoordinates}' to $version"

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // The descriptor is not used; the element captured at construction picks the file.
        PackageService.getInstance(project).updateDependency(element.containingFile ?: return, pkg, version)
        PackageCheckerUsageStat.fixLocal.log(project)
    }
}
