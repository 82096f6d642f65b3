/*
 * A global quick fix that hands the update to the first build-file provider supporting the
 * problem's module, then logs a global fix event. Provider order therefore decides which file is
 * edited.
 */
package org.jetbrains.security.inspection.fix

import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.ModuleProblemDescriptor
import com.intellij.codeInspection.QuickFix
import com.intellij.openapi.project.Project
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.package_.Package

/**
 * Changes the declared version of pkg in the build file of the problem's module.
 */
class ChangeVersionQuickfix(private val version: String, private val pkg: Package) : QuickFix<CommonProblemDescriptor> {
    override fun getFamilyName(): String = "Upgrade to a safe version"

    override fun getName(): String = "Upgrade '${pkg.searchCoordinates}' to $version"

    override fun applyFix(project: Project, descriptor: CommonProblemDescriptor) {
        // The cast throws ClassCastException for a descriptor that is not module-scoped.
        val module = (descriptor as ModuleProblemDescriptor).module
        // first throws NoSuchElementException when no provider supports the module.
        BuildFileProvider.EP_NAME.getExtensions(project).first { it.supports(module) }.updatePackageDeclaration(module, pkg, version)
        PackageCheckerUsageStat.fixGlobal.log(project)
    }
}
